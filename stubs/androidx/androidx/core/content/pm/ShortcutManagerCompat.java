/* Stand-in for androidx.core's ShortcutManagerCompat: hands the work to ShortcutManager. */
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutManager;

public final class ShortcutManagerCompat {
    private ShortcutManagerCompat() {}

    public static void reportShortcutUsed(Context context, String shortcutId) {
        context.getSystemService(ShortcutManager.class).reportShortcutUsed(shortcutId);
    }

    public static boolean pushDynamicShortcut(Context context, ShortcutInfoCompat shortcut) {
        // Unlike androidx, there is no fallback for levels below API 30, which lack this framework
        // call.
        context.getSystemService(ShortcutManager.class).pushDynamicShortcut(shortcut.toShortcutInfo());
        return true;
    }
}
