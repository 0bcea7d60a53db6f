/*
 * Stand-in for media3's MediaController: buildAsync binds to the session service named by the
 * token, asks it for its session and completes once connected; release unbinds. applicationHandler
 * runs on the looper it was built on; notifyAccepted marks the connection accepted.
 */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.concurrent.Future;

public final class MediaController {
    private final Context context;
    private final ServiceConnection connection;
    private final MediaSession session;
    private final MediaSession.ControllerInfo info;
    private boolean released;
    private boolean connectionNotified;
    public final Handler applicationHandler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    private MediaController(Context context, ServiceConnection connection, MediaSession session,
            MediaSession.ControllerInfo info) {
        this.context = context;
        this.connection = connection;
        this.session = session;
        this.info = info;
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            ServiceConnection connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (!(binder instanceof MediaSessionService.SessionBinder)) {
                        fail(this, future, new IllegalStateException("not a session service: " + name));
                        return;
                    }
                    MediaSession.ControllerInfo info =
                            new MediaSession.ControllerInfo(context.getPackageName(), Process.myUid());
                    MediaSession session = ((MediaSessionService.SessionBinder) binder).service().onGetSession(info);
                    if (session == null || session.isReleased()) {
                        fail(this, future, new SecurityException("Session rejected the connection request."));
                        return;
                    }
                    MediaController controller = new MediaController(context, this, session, info);
                    if (!future.set(controller)) {
                        controller.release();
                        return;
                    }
                    session.callback.onPostConnect(session, info);
                }

                // Nothing happens here when the service goes away, unlike media3, where the
                // controller releases itself once its session service disconnects.
                @Override public void onServiceDisconnected(ComponentName name) {}
            };
            Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.component);
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                fail(connection, future, new IllegalStateException("bind failed: " + token.component));
            }
            return future;
        }

        private void fail(ServiceConnection connection, SettableFuture<MediaController> future, Exception e) {
            context.unbindService(connection);
            future.setException(e);
        }
    }

    public void notifyAccepted() {
        connectionNotified = true;
    }

    /**
     * Unlike media3's MediaController.release, this one neither checks that it runs on the
     * application thread nor clears the messages pending on applicationHandler.
     */
    public void release() {
        if (released) return;
        released = true;
        context.unbindService(connection);
        session.callback.onDisconnected(session, info);
    }

    /** Releases a connected controller, or cancels one still connecting. */
    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(true)) return;
        try {
            controllerFuture.get().release();
        } catch (Exception ignored) {
            // It never connected.
        }
    }
}
