/*
 * Turns a YouTube item URI into a Media3 source. prepareSourceInternal parses the URI, reads the
 * video on a shared worker pool, then prepares a child on the playback thread: HLS for live,
 * otherwise one or two ProgressiveMediaSources whose YoutubeDataSource reads each stream. The
 * child's timelines are reported with the original item through SameItem, and failures are stored
 * in error until the player polls maybeThrowSourceInfoRefreshError. generation ties each worker
 * result to the preparation that started it.
 */
package com.syviria.app.newpipe

import android.net.Uri
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ForwardingTimeline
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.extractor.DefaultExtractorsFactory
import org.schabi.newpipe.extractor.stream.Stream
import org.schabi.newpipe.extractor.stream.StreamInfo
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Plays one YouTube item given by its id. The video is read on a worker
 * thread when the source is prepared, and the fitting streams are then
 * played through a child source.
 */
@OptIn(UnstableApi::class)
internal class YoutubeMediaSource(private val item: MediaItem) : CompositeMediaSource<Unit>() {
    /**
     * Set on the playback thread once the worker's result arrives; null before then and after
     * release.
     */
    private var child: MediaSource? = null
    private var error: IOException? = null

    /** Counts preparations and releases, so that an answer for an earlier one is dropped. */
    @Volatile private var generation = 0

    override fun getMediaItem(): MediaItem = item

    /**
     * False makes the player build a new source for a changed item instead of updating this one.
     */
    override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean = false

    override fun updateMediaItem(mediaItem: MediaItem) {}

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        val watch = YoutubeUri.watch(item.localConfiguration?.uri)
        // A URI that is not a watch item is stored as an error rather than thrown, and comes out
        // at the player's next error check.
        if (watch == null) {
            error = IOException("not a YouTube item: ${item.localConfiguration?.uri}")
            return
        }
        // The video is read on a worker thread and the answer handed back to
        // this thread, where it is used only if nothing newer came since.
        val handler = Util.createHandlerForCurrentLooper()
        val generation = ++this.generation
        reader.execute {
            val result: Result<MediaSource> = try {
                // build also runs on the worker, so network reads and the choice of streams stay
                // off the playback thread.
                Result.success(build(YoutubeStreams.info(watch.id), watch))
            } catch (e: Exception) {
                Log.w(TAG, "${watch.id}: could not be read for playing", e)
                Result.failure(e)
            }
            handler.post { deliverPreparedSource(generation, this, result) }
        }
    }

    /**
     * No timeline until the child reports one, so the player waits on this source.
     */
    override fun getInitialTimeline(): Timeline? = null

    override fun isSingleWindow(): Boolean = true

    override fun maybeThrowSourceInfoRefreshError() {
        // The stored error is thrown before the children are checked, so a failed read is reported
        // even with no child.
        error?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    /**
     * The player asks for periods only after a timeline was reported, which happens only once
     * child is set.
     */
    override fun createPeriod(
        id: MediaPeriod.Id,
        allocator: Allocator,
        startPositionUs: Long
    ): MediaPeriod = child!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        child?.releasePeriod(mediaPeriod)
    }

    override fun releaseSourceInternal() {
        // Moving generation on makes any result still on its way for this preparation be dropped.
        generation++
        super.releaseSourceInternal()
        child = null
        error = null
    }

    /**
     * The player thus sees this item, not the rewritten stream URI.
     */
    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(SameItem(newTimeline, item))

    /** The child's timeline with this source's own media item in its windows. */
    class SameItem(timeline: Timeline, private val item: MediaItem) :
        ForwardingTimeline(timeline) {
        override fun getWindow(windowIndex: Int, window: Timeline.Window, defaultPositionProjectionUs: Long): Timeline.Window {
            super.getWindow(windowIndex, window, defaultPositionProjectionUs)
            window.mediaItem = item
            return window
        }
    }

    private fun build(info: StreamInfo, watch: YoutubeUri.Watch): MediaSource {
        // Live: played from its HLS address.
        if (YoutubePicks.isLive(info)) {
            // An empty HLS address counts as none.
            val live = info.hlsUrl?.takeIf { it.isNotEmpty() }
                ?: throw IOException("a live stream with no HLS address")
            return HlsMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(
                item.buildUpon().setUri(Uri.parse(live)).build()
            )
        }

        val audio = YoutubePicks.audio(info)
        // When sound only is asked for but no audio stream is picked, the picture and sound path
        // below is tried instead.
        if (watch.audioOnly && audio != null) {
            Log.d(TAG, "${watch.id}: sound only ${audio.itag}")
            return progressive(watch.id, audio.itag, audio.length())
        }

        val video = YoutubePicks.video(info, watch.height)
        if (video != null && audio != null) {
            Log.d(TAG, "${watch.id}: picture ${video.itag} (${video.height}p ${video.quality}), sound ${audio.itag}")
            // Picture and sound play side by side; the two flags ask Media3 to line up the
            // periods' time offsets and clip both to the shorter duration.
            return MergingMediaSource(
                true,
                true,
                progressive(watch.id, video.itag, video.length()),
                progressive(watch.id, audio.itag, audio.length())
            )
        }

        // No separate picture and sound: a stream with both at once.
        val muxed = YoutubePicks.muxed(info, watch.height)
            ?: throw IOException("no stream the player can play")
        // The last choice; with no muxed stream either, the read fails with an IOException.
        return progressive(watch.id, muxed.itag, muxed.length())
    }

    /**
     * An unknown length becomes C.LENGTH_UNSET, which YoutubeDataSource treats as no known end
     * since it is not above 0.
     */
    private fun Stream.length(): Long = itagItem?.contentLength ?: C.LENGTH_UNSET.toLong()

    /**
     * The id, itag and length are packed into the URI that YoutubeDataSource.open reads back, and
     * the media id is set to id/itag.
     */
    private fun progressive(id: String, itag: Int, length: Long): MediaSource =
        ProgressiveMediaSource.Factory(
            YoutubeDataSource.Factory(),
            DefaultExtractorsFactory()
        ).createMediaSource(
            item.buildUpon()
                .setUri(YoutubeUri.stream(id, itag, length))
                .setMediaId("$id/$itag")
                .build()
        )

    internal companion object {
        const val TAG = "Save4kStream"

        /** The worker's [result] (a Result<MediaSource>), taken on the playback thread. */
        fun deliverPreparedSource(generation: Int, source: YoutubeMediaSource, result: Any?) {
            // For example, prepare sets generation 1 and a release makes it 2, so the result
            // for 1 is dropped when it arrives.
            if (generation != source.generation) return
            @Suppress("UNCHECKED_CAST")
            result as Result<MediaSource>
            result.onSuccess {
                source.child = it
                source.prepareChildSource(Unit, it)
            }
            // Non-IO failures are wrapped so they can be thrown as IOException.
            result.exceptionOrNull()?.let { failure ->
                source.error = failure as? IOException
                    ?: IOException(failure.message ?: "could not read the video", failure)
            }
        }

        /** Shared by all sources: reads at most two videos at a time. */
        val reader: ExecutorService = Executors.newFixedThreadPool(2)
    }
}
