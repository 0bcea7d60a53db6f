/* Stand-in for media3's SessionToken: names the session service a controller binds to. */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName component;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.component = serviceComponent;
    }

    public String getPackageName() {
        return component.getPackageName();
    }
}
