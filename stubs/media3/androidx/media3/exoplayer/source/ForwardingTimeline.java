/* Stand-in for media3's ForwardingTimeline: a timeline that passes every call to another. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;

public abstract class ForwardingTimeline extends Timeline {
    protected final Timeline timeline;

    public ForwardingTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    @Override public int getWindowCount() {
        return timeline.getWindowCount();
    }

    @Override public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
        return timeline.getWindow(windowIndex, window, defaultPositionProjectionUs);
    }
}
