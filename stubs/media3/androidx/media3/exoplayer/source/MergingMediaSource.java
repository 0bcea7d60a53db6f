/*
 * Stand-in for media3's MergingMediaSource: plays several sources side by side (picture and
 * sound). Its timeline comes once every child has one, clipped to the shortest duration when
 * asked; its period prepares every child's period.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;
import java.util.Arrays;

public final class MergingMediaSource extends CompositeMediaSource<Integer> {
    private final boolean clipDurations;
    private final MediaSource[] sources;
    private final Timeline[] timelines;

    /**
     * adjustPeriodTimeOffsets is ignored in this stub; media3 uses it to shift the merged periods'
     * timestamps so they all start together.
     */
    public MergingMediaSource(boolean adjustPeriodTimeOffsets, boolean clipDurations, MediaSource... mediaSources) {
        this.clipDurations = clipDurations;
        this.sources = mediaSources;
        this.timelines = new Timeline[mediaSources.length];
    }

    @Override public MediaItem getMediaItem() {
        // With no sources this throws, unlike media3, which gives a placeholder media item.
        return sources[0].getMediaItem();
    }

    @Override protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        for (int i = 0; i < sources.length; i++) prepareChildSource(i, sources[i]);
    }

    @Override protected void onChildSourceInfoRefreshed(Integer id, MediaSource mediaSource, Timeline newTimeline) {
        timelines[id] = newTimeline;
        long shortest = C.TIME_UNSET;
        for (Timeline timeline : timelines) {
            if (timeline == null) return;
            long d = SinglePeriodTimeline.durationOf(timeline);
            if (d != C.TIME_UNSET && (shortest == C.TIME_UNSET || d < shortest)) shortest = d;
        }
        if (!clipDurations) {
            refreshSourceInfo(timelines[0]);
            return;
        }
        // The children's period counts are not compared here, unlike media3, which fails with
        // IllegalMergeException on a mismatch; clipping yields a new one-window timeline of the
        // shortest duration rather than clipping the first child's timeline.
        refreshSourceInfo(new SinglePeriodTimeline(shortest, getMediaItem()));
    }

    @Override protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        Arrays.fill(timelines, null);
    }

    @Override public MediaPeriod createPeriod(MediaPeriod.Id id, Allocator allocator, long startPositionUs) {
        MediaPeriod[] periods = new MediaPeriod[sources.length];
        // Each child gets the same period id here; media3 maps it to the period uid of each
        // child's own timeline.
        for (int i = 0; i < sources.length; i++) periods[i] = sources[i].createPeriod(id, allocator, startPositionUs);
        return new Merged(periods);
    }

    @Override public void releasePeriod(MediaPeriod mediaPeriod) {
        MediaPeriod[] periods = ((Merged) mediaPeriod).periods;
        for (int i = 0; i < sources.length; i++) sources[i].releasePeriod(periods[i]);
    }

    /** The children's periods, prepared once all of them are. */
    private static final class Merged implements MediaPeriod, MediaPeriod.Callback {
        final MediaPeriod[] periods;
        private Callback callback;
        private int pending;

        Merged(MediaPeriod[] periods) {
            this.periods = periods;
        }

        @Override public void prepare(Callback callback, long positionUs) {
            this.callback = callback;
            pending = periods.length;
            for (MediaPeriod period : periods) period.prepare(this, positionUs);
        }

        @Override public void onPrepared(MediaPeriod mediaPeriod) {
            if (--pending == 0) callback.onPrepared(this);
        }

        @Override public void onContinueLoadingRequested(MediaPeriod source) {
            callback.onContinueLoadingRequested(this);
        }

        @Override public void maybeThrowPrepareError() throws IOException {
            for (MediaPeriod period : periods) period.maybeThrowPrepareError();
        }

        @Override public long getBufferedPositionUs() {
            long least = C.TIME_END_OF_SOURCE;
            for (MediaPeriod period : periods) {
                long p = period.getBufferedPositionUs();
                if (p != C.TIME_END_OF_SOURCE && (least == C.TIME_END_OF_SOURCE || p < least)) least = p;
            }
            return least;
        }

        @Override public Format getVideoFormat() {
            for (MediaPeriod period : periods) {
                if (period.getVideoFormat() != null) return period.getVideoFormat();
            }
            return null;
        }
    }
}
