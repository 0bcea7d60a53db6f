/*
 * Stand-in for media3's MediaSession: joins a player to the controllers that connect through the
 * session service, asking its Callback as the real session does.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;

public class MediaSession {
    private final Player player;
    /** Where the media notification leads. */
    final PendingIntent sessionActivity;
    final Callback callback;
    private boolean released;

    MediaSession(Player player, PendingIntent sessionActivity, Callback callback) {
        this.player = player;
        this.sessionActivity = sessionActivity;
        this.callback = callback;
    }

    public final Player getPlayer() {
        return player;
    }

    public final void release() {
        released = true;
    }

    final boolean isReleased() {
        return released;
    }

    /** A connected controller, known by its package and uid. */
    public static final class ControllerInfo {
        final String packageName;
        final int uid;

        ControllerInfo(String packageName, int uid) {
            this.packageName = packageName;
            this.uid = uid;
        }
    }

    /** The link to one connected controller. */
    public interface ControllerCb {
        void sendCustomCommand(int seq, SessionCommand command) throws RemoteException;
    }

    public interface Callback {
        @Deprecated
        default int onPlayerCommandRequest(MediaSession session, ControllerInfo controller, int playerCommand) {
            return 0;
        }

        default void onPostConnect(MediaSession session, ControllerInfo controller) {}

        default void onDisconnected(MediaSession session, ControllerInfo controller) {}

        default void onPlayerInteractionFinished(MediaSession session, ControllerInfo controllerInfo,
                Player.Commands playerCommands) {}

        default ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession,
                ControllerInfo controller, List<MediaItem> mediaItems) {
            // This default always fails, unlike media3's, which returns the given items as they
            // are when each has a local configuration and fails only otherwise.
            return Futures.immediateFailedFuture(new UnsupportedOperationException());
        }

        default boolean onMediaButtonEvent(MediaSession session, ControllerInfo controllerInfo, Intent intent) {
            return false;
        }

        /** Answers ERROR_NOT_SUPPORTED (-6). */
        default ListenableFuture<SessionResult> onSetRating(MediaSession session, ControllerInfo controller,
                Rating rating) {
            return Futures.immediateFuture(new SessionResult(-6));
        }
    }

    public static final class Builder {
        private final Player player;
        private PendingIntent sessionActivity;
        private Callback callback = new Callback() {};
        private boolean buildCalled;

        /**
         * The context is ignored here, while media3's builder keeps and uses it.
         */
        public Builder(Context context, Player player) {
            this.player = player;
        }

        public Builder setSessionActivity(PendingIntent pendingIntent) {
            if (Build.VERSION.SDK_INT >= 31 && !pendingIntent.isActivity()) throw new IllegalArgumentException();
            sessionActivity = pendingIntent;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public MediaSession build() {
            if (buildCalled) throw new IllegalStateException("build() already called");
            buildCalled = true;
            return new MediaSession(player, sessionActivity, callback);
        }
    }
}
