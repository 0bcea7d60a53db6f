/*
 * Implements c_2 with empty attach and detach callbacks, so neither binding nor unbinding an
 * engine has any effect.
 */
package plugin;

import N4.b_2;
import N4.c_2;

public class EnginePluginImpl implements c_2 {
    @Override // N4.c_2
    public final void onAttachedToEngine(b_2 pluginBinding) {
    }

    @Override // N4.c_2
    public final void onDetachedFromEngine(b_2 pluginBinding) {
    }
}
