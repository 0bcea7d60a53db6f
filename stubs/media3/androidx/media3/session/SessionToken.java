/*
 * Stand-in for media3's SessionToken: names the session service a controller binds to; impl holds
 * the session's uid, package and platform token.
 */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

public final class SessionToken {
    final ComponentName component;
    public final SessionTokenImpl impl;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.component = serviceComponent;
        // This takes this process's uid and checks nothing, while media3 looks the component up
        // through the package manager and throws if it is no declared session service.
        this.impl = new SessionTokenImpl(Process.myUid(), serviceComponent.getPackageName(), null);
    }

    /** The token of a connected session. */
    public SessionToken(int uid, int libraryVersion, int interfaceVersion, String packageName,
            IMediaSession iSession, Bundle tokenExtras, android.media.session.MediaSession.Token platformToken,
            String packageNameOverride) {
        this.component = null;
        this.impl = new SessionTokenImpl(uid, packageName, platformToken);
    }

    public String getPackageName() {
        return impl.getPackageName();
    }

    public static final class SessionTokenImpl {
        private final int uid;
        private final String packageName;
        private final android.media.session.MediaSession.Token platformToken;

        SessionTokenImpl(int uid, String packageName, android.media.session.MediaSession.Token platformToken) {
            this.uid = uid;
            this.packageName = packageName;
            this.platformToken = platformToken;
        }

        public int getUid() {
            return uid;
        }

        public String getPackageName() {
            return packageName;
        }

        public android.media.session.MediaSession.Token getPlatformToken() {
            return platformToken;
        }
    }
}
