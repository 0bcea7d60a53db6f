/*
 * Stand-in for media3's PlayerMessage: a call to a target when playback of an item reaches a
 * position (or at once without one), delivered on a looper.
 */
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.C;

public final class PlayerMessage {
    public interface Target {
        void handleMessage(int messageType, Object message);
    }

    interface Sender {
        void sendMessage(PlayerMessage message);
    }

    private final Sender sender;
    private final Target target;
    private final int mediaItemIndex;
    private Looper looper;
    private long positionMs = C.TIME_UNSET;
    private boolean deleteAfterDelivery = true;
    private boolean isSent;
    private boolean isCanceled;

    PlayerMessage(Sender sender, Target target, int mediaItemIndex, Looper looper) {
        this.sender = sender;
        this.target = target;
        this.mediaItemIndex = mediaItemIndex;
        this.looper = looper;
    }

    private void checkNotSent() {
        if (isSent) throw new IllegalStateException("already sent");
    }

    public PlayerMessage setPosition(long positionMs) {
        checkNotSent();
        this.positionMs = positionMs;
        return this;
    }

    public PlayerMessage setDeleteAfterDelivery(boolean deleteAfterDelivery) {
        checkNotSent();
        this.deleteAfterDelivery = deleteAfterDelivery;
        return this;
    }

    public PlayerMessage setLooper(Looper looper) {
        checkNotSent();
        this.looper = looper;
        return this;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public int getMediaItemIndex() {
        return mediaItemIndex;
    }

    public boolean getDeleteAfterDelivery() {
        return deleteAfterDelivery;
    }

    public PlayerMessage send() {
        checkNotSent();
        if (positionMs == C.TIME_UNSET && !deleteAfterDelivery) throw new IllegalArgumentException();
        isSent = true;
        sender.sendMessage(this);
        return this;
    }

    public synchronized PlayerMessage cancel() {
        if (!isSent) throw new IllegalStateException("not sent");
        isCanceled = true;
        return this;
    }

    public synchronized boolean isCanceled() {
        return isCanceled;
    }

    /** Hands the message to its target on its looper, unless cancelled by then. */
    void deliver() {
        new Handler(looper).post(() -> {
            // The target always gets message type 0 and a null payload in this stub, unlike
            // media3, which passes the type and payload set on the message.
            if (!isCanceled()) target.handleMessage(0, null);
        });
    }
}
