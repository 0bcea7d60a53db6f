/* Stand-in for androidx.core's NotificationCompat: its Builder, handed to the framework's Notification.Builder. */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * Only these setters exist here, each passed straight to the framework builder; the real
 * NotificationCompat.Builder has many more.
 */
public final class NotificationCompat {
    private NotificationCompat() {}

    public static final int PRIORITY_LOW = -1;

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
