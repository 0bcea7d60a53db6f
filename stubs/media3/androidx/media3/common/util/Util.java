/* Stand-in for media3's Util: the helpers the app calls, handed to the framework. */
package androidx.media3.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class Util {
    private Util() {}

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** A handler on the calling thread's looper, or the main looper when it has none. */
    public static Handler createHandlerForCurrentLooper() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static void ensureNotificationChannel(NotificationManager nm, String id, String name) {
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static void setForegroundServiceNotification(
            Service service, int id, Notification notification, int type, String typeName) {
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(id, notification, type);
        } else {
            service.startForeground(id, notification);
        }
    }
}
