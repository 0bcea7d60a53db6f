/*
 * Stand-in for media3's MediaPeriod: the part of a source the player plays. prepare starts its
 * loading (the stand-in's renderer reads the bytes); the callback hears of preparation and of
 * every loading step, after which the player checks maybeThrowPrepareError.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Format;
import java.io.IOException;

public interface MediaPeriod {
    final class Id {
        public final Object periodUid;

        public Id(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    interface Callback {
        void onPrepared(MediaPeriod mediaPeriod);

        void onContinueLoadingRequested(MediaPeriod source);
    }

    void prepare(Callback callback, long positionUs);

    void maybeThrowPrepareError() throws IOException;

    /** C.TIME_END_OF_SOURCE once everything is read. */
    long getBufferedPositionUs();

    /** Stand-in for the period's track groups: the video format its extractor found, or null. */
    Format getVideoFormat();
}
