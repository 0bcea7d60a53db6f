/*
 * Stand-in for media3's MediaSessionService: a service that hands its session to the controllers
 * that bind with SERVICE_INTERFACE, and passes media-button starts to the session's player.
 */
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.view.KeyEvent;
import androidx.media3.common.Player;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** What a bound controller receives: the service itself (same process). */
    final class SessionBinder extends Binder {
        MediaSessionService service() {
            return MediaSessionService.this;
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return intent != null && SERVICE_INTERFACE.equals(intent.getAction()) ? new SessionBinder() : null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return START_STICKY;
        MediaSession.ControllerInfo controller = new MediaSession.ControllerInfo(getPackageName(), Process.myUid());
        MediaSession session = onGetSession(controller);
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (session == null || key == null || key.getAction() != KeyEvent.ACTION_DOWN
                || session.callback.onMediaButtonEvent(session, controller, intent)) {
            return START_STICKY;
        }
        Player player = session.getPlayer();
        int code = key.getKeyCode();
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY) player.play();
        if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) player.pause();
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (player.getPlayWhenReady()) player.pause(); else player.play();
        }
        return START_STICKY;
    }
}
