/*
 * Stand-in for media3's MediaSessionService: a service that hands its session to the controllers
 * that bind with SERVICE_INTERFACE.
 */
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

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

    /** Stays started; the stand-in posts no media notification. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
