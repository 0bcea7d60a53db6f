/*
 * Stand-in for media3's MediaControllerImplBase (obfuscated q1.W_2), with the fields the bundles
 * read and write. Java, because the field c (the controller stub) and the method c (isConnected)
 * share a name. Nested: the MediaController it serves (a), IMediaSession and PlayerInfo.
 */
package q1;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class W_2 {
    public final Controller a;
    public final Context d;
    public final S1 e;
    public IBinder.DeathRecipient g = () -> {};
    public final Collection<Integer> k = new ArrayList<>();
    public S1 n;
    public PlayerInfo q = new PlayerInfo(new P1_2(0, 0));
    public PendingIntent r;
    public ImmutableList<?> s = ImmutableList.of(), t = ImmutableList.of(), u = ImmutableList.of(), v = ImmutableList.of();
    public Object w;
    public Set<Integer> x = new HashSet<>(), y = new HashSet<>(), z = new HashSet<>();
    public Session D;
    public android.media.session.MediaController E;
    public Bundle I = Bundle.EMPTY;
    public Object c;

    public W_2(Context context, S1 token, Controller controller) {
        d = context;
        e = token;
        a = controller;
    }

    /** isConnected. */
    public boolean c() {
        return D != null;
    }

    /** The commands both the session and the player allow. */
    public Set<Integer> P0(Set<Integer> fromSession, Set<Integer> fromPlayer) {
        Set<Integer> both = new HashSet<>(fromSession);
        both.retainAll(fromPlayer);
        return both;
    }

    /** resolveMediaButtonPreferences: the preferences, or the custom layout when there are none. */
    public static ImmutableList<?> n1(ImmutableList<?> preferences, ImmutableList<?> customLayout,
            Object sessionCommands, Set<Integer> playerCommands, Bundle extras) {
        return preferences.isEmpty() ? customLayout : preferences;
    }

    /** resolveCustomLayout: the custom layout, or the preferences when there is none. */
    public static ImmutableList<?> m1(ImmutableList<?> preferences, ImmutableList<?> customLayout,
            Bundle extras, Object sessionCommands, Set<Integer> playerCommands, int interfaceVersion) {
        return customLayout.isEmpty() ? preferences : customLayout;
    }

    /** The MediaController: its application handler B, release(), and c() (notifyAccepted). */
    public static class Controller {
        public final Handler B = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        public boolean released;
        public boolean accepted;

        public void release() {
            released = true;
        }

        public void c() {
            accepted = true;
        }
    }

    /** IMediaSession: n0 is onControllerResult. */
    public interface Session {
        IBinder asBinder();

        void n0(Object controller, int sequence, Bundle result) throws RemoteException;
    }

    /** PlayerInfo: c is the session position; j copies it with a new one. */
    public static final class PlayerInfo {
        public final P1_2 c;

        public PlayerInfo(P1_2 position) {
            c = position;
        }

        public PlayerInfo j(P1_2 position) {
            return new PlayerInfo(position);
        }
    }
}
