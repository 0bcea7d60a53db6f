/*
 * Stand-in for media3's MediaControllerImplBase, with the fields the bundles read and write. Java,
 * as the field and method names follow the library's.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MediaControllerImplBase {
    public final MediaController instance;
    public final Context context;
    public final SessionToken token;
    public IBinder.DeathRecipient deathRecipient = () -> {};
    public final Collection<Integer> pendingMaskingSequencedFutureNumbers = new ArrayList<>();
    public SessionToken connectedToken;
    public PlayerInfo playerInfo = new PlayerInfo(new SessionPositionInfo(0, 0));
    public PendingIntent sessionActivity;
    public ImmutableList<?> customLayoutOriginal = ImmutableList.of(), mediaButtonPreferencesOriginal = ImmutableList.of(),
            resolvedMediaButtonPreferences = ImmutableList.of(), resolvedCustomLayout = ImmutableList.of();
    public Object sessionCommands;
    public Set<Integer> playerCommandsFromSession = new HashSet<>(), playerCommandsFromPlayer = new HashSet<>(),
            intersectedPlayerCommands = new HashSet<>();
    public IMediaSession iSession;
    public android.media.session.MediaController platformController;
    public Bundle sessionExtras = Bundle.EMPTY;
    public Object controllerStub;

    public MediaControllerImplBase(Context context, SessionToken token, MediaController instance) {
        this.context = context;
        this.token = token;
        this.instance = instance;
    }

    public boolean isConnected() {
        return iSession != null;
    }

    /** The commands both the session and the player allow. */
    public Set<Integer> createIntersectedCommandsWithControllerOverrides(Set<Integer> fromSession,
            Set<Integer> fromPlayer) {
        Set<Integer> both = new HashSet<>(fromSession);
        both.retainAll(fromPlayer);
        return both;
    }

    /** The preferences, or the custom layout when there are none. */
    public static ImmutableList<?> resolveMediaButtonPreferences(ImmutableList<?> preferences,
            ImmutableList<?> customLayout, Object sessionCommands, Set<Integer> playerCommands, Bundle extras) {
        // Both resolvers here ignore the commands, the extras and the interface version, and
        // return one of the two lists unchanged; media3 builds the result from the buttons and the
        // commands available to the controller.
        return preferences.isEmpty() ? customLayout : preferences;
    }

    /** The custom layout, or the preferences when there is none. */
    public static ImmutableList<?> resolveCustomLayout(ImmutableList<?> preferences, ImmutableList<?> customLayout,
            Bundle extras, Object sessionCommands, Set<Integer> playerCommands, int interfaceVersion) {
        return customLayout.isEmpty() ? preferences : customLayout;
    }
}
