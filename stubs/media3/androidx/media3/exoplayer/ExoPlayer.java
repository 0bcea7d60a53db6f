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
     * Wake mode, audio attributes and focus, becoming-noisy handling and seek increments are
     * device settings the plain stand-in accepts and does not act on.
     */
    final class Builder {
        final Context context;
        final Looper looper;
        MediaSource.Factory mediaSourceFactory;
        private boolean buildCalled;

        public Builder(Context context) {
            this.context = context;
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }

        private Builder check() {
            if (buildCalled) throw new IllegalStateException("build() already called");
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            check().mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setWakeMode(int wakeMode) { return check(); }

        public Builder setSeekBackIncrementMs(long ms) { return check(); }

        public Builder setSeekForwardIncrementMs(long ms) { return check(); }

        public Builder setHandleAudioBecomingNoisy(boolean handle) { return check(); }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { return check(); }

        public ExoPlayer build() {
            check().buildCalled = true;
            if (mediaSourceFactory == null) mediaSourceFactory = new DefaultMediaSourceFactory(context);
            return new ExoPlayerImpl(this);
        }
    }
}
