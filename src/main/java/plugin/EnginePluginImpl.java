/*
 * Implements FlutterPlugin with empty attach and detach callbacks, so neither binding nor unbinding an
 * engine has any effect.
 */
package plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

public class EnginePluginImpl implements FlutterPlugin {
    @Override
    public final void onAttachedToEngine(FlutterPluginBinding pluginBinding) {
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding pluginBinding) {
    }
}
