/* Stand-in for media3's MediaSource and its Factory: a source gives timelines and periods. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.util.ReleasableExecutor;
import androidx.media3.extractor.text.SubtitleParser;
import com.google.common.base.Supplier;
import java.io.IOException;

public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);

        /** The stand-in's factories take these settings and have no use for them. */
        default Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        default Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        default int[] getSupportedTypes() {
            // Every factory in this stub reports only CONTENT_TYPE_OTHER; media3's factories each
            // report the content types they can build.
            return new int[] {C.CONTENT_TYPE_OTHER};
        }

        default Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory cmcdConfigurationFactory) {
            return this;
        }

        default Factory setDownloadExecutor(Supplier<ReleasableExecutor> downloadExecutor) {
            return this;
        }

        default Factory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
            return this;
        }

        @Deprecated
        default Factory experimentalParseSubtitlesDuringExtraction(boolean parseSubtitlesDuringExtraction) {
            return this;
        }

        default Factory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecFlags) {
            return this;
        }
    }

    /** Told on the preparing thread whenever the source's timeline changes. */
    interface MediaSourceCaller {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
    }

    MediaItem getMediaItem();

    default boolean canUpdateMediaItem(MediaItem mediaItem) {
        return false;
    }

    default void updateMediaItem(MediaItem mediaItem) {}

    default Timeline getInitialTimeline() {
        return null;
    }

    default boolean isSingleWindow() {
        return true;
    }

    void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener);

    void maybeThrowSourceInfoRefreshError() throws IOException;

    MediaPeriod createPeriod(MediaPeriod.Id id, Allocator allocator, long startPositionUs);

    void releasePeriod(MediaPeriod mediaPeriod);

    void releaseSource(MediaSourceCaller caller);
}
