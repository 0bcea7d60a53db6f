/* Stand-in for media3's SinglePeriodTimeline: one window of one item with a known or unknown duration. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

public final class SinglePeriodTimeline extends Timeline {
    private final long durationUs;
    private final MediaItem mediaItem;

    public SinglePeriodTimeline(long durationUs, MediaItem mediaItem) {
        this.durationUs = durationUs;
        this.mediaItem = mediaItem;
    }

    @Override public int getWindowCount() {
        return 1;
    }

    @Override public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
        return window.set(mediaItem, durationUs);
    }

    /** Duration of the only window, or C.TIME_UNSET. */
    static long durationOf(Timeline timeline) {
        return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, new Window()).durationUs;
    }
}
