/*
 * Builds media sources for the Media3 player, sending YouTube watch URLs to YoutubeMediaSource and
 * every other item to a DefaultMediaSourceFactory. Player settings reach only that default
 * factory; the rest are accepted and dropped.
 */
package com.syviria.app.newpipe

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.util.ReleasableExecutor
import androidx.media3.extractor.text.SubtitleParser

import com.google.common.base.Supplier

@OptIn(UnstableApi::class)
class Save4kMediaSourceFactory(context: Context) : MediaSource.Factory {
    private val files = DefaultMediaSourceFactory(context)
    // YouTube の視聴URLは専用のソースで、それ以外は既定のファクトリで開く
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // The URI is null when the item has no local configuration; a non-null result from
        // YoutubeUri.watch selects the YouTube path.
        return if (YoutubeUri.watch(mediaItem.localConfiguration?.uri) != null) {
            YoutubeMediaSource(mediaItem)
        } else {
            files.createMediaSource(mediaItem)
        }
    }
    /**
     * DRM and load-error settings reach only the default factory, so YouTube sources never receive
     * them.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider) = apply {
        files.setDrmSessionManagerProvider(drmSessionManagerProvider)
    }
    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) = apply {
        files.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }
    /**
     * The reported types come from the default factory alone.
     */
    override fun getSupportedTypes() = files.supportedTypes
    /**
     * These setters ignore their argument and return this, so builder-style chaining still works.
     */
    override fun setCmcdConfigurationFactory(cmcdConfigurationFactory: CmcdConfiguration.Factory) = this
    override fun setDownloadExecutor(downloadExecutor: Supplier<ReleasableExecutor>) = this
    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory) = this
    @Deprecated("Deprecated in Java")
    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitles: Boolean) = this
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int) = this
}
