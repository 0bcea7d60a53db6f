/* Stand-in for media3's ExoPlayer and its Builder: a Player with messages and pause-at-end. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    /** The video format of the current item, or null. */
    Format getVideoFormat();

    PlayerMessage createMessage(PlayerMessage.Target target);

    void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems);

    boolean getPauseAtEndOfMediaItems();

    /**
     * Wake mode, audio focus, becoming-noisy handling and seek increments are device settings the
     * plain stand-in keeps but does not act on.
     */
    final class Builder {
        final Context context;
        MediaSource.Factory mediaSourceFactory;
        Looper looper;
        AudioAttributes audioAttributes;
        int wakeMode;
        boolean handleAudioFocus;
        boolean handleAudioBecomingNoisy;
        long seekBackIncrementMs = 5000;
        long seekForwardIncrementMs = 15000;
        private boolean buildCalled;

        public Builder(Context context) {
            this.context = context;
            Looper current = Looper.myLooper();
            looper = current != null ? current : Looper.getMainLooper();
        }

        private Builder check() {
            if (buildCalled) throw new IllegalStateException("build() already called");
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            check().mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            check().wakeMode = wakeMode;
            return this;
        }

        public Builder setSeekBackIncrementMs(long ms) {
            check().seekBackIncrementMs = ms;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long ms) {
            check().seekForwardIncrementMs = ms;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handle) {
            check().handleAudioBecomingNoisy = handle;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            check().audioAttributes = audioAttributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public ExoPlayer build() {
            check().buildCalled = true;
            if (mediaSourceFactory == null) mediaSourceFactory = new DefaultMediaSourceFactory(context);
            return new ExoPlayerImpl(this);
        }
    }
}
