/*
 * Stand-in for media3's Timeline: a list of windows, each with its media item and duration (the
 * stand-in has one period per window, so periods are not modelled).
 */
package androidx.media3.common;

public abstract class Timeline {
    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

    public final Window getWindow(int windowIndex, Window window) {
        return getWindow(windowIndex, window, 0);
    }

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public static final class Window {
        public MediaItem mediaItem;
        public long durationUs = C.TIME_UNSET;

        public Window set(MediaItem mediaItem, long durationUs) {
            this.mediaItem = mediaItem;
            this.durationUs = durationUs;
            return this;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }
    }
}
