/*
 * Stand-in for ExoPlayerImpl's codec-parameter listener manager, for onParametersChanged, which
 * R8 made static (the manager comes first) and merged into SentryEnvelope.
 */
package app.player

import java.util.concurrent.atomic.AtomicReference

object CodecParameterListenerManager {
    /** Hands the codec parameters to the listener manager, which keeps the latest. */
    @JvmStatic
    fun onParametersChanged(manager: Any?, parameters: Any?) {
        @Suppress("UNCHECKED_CAST")
        (manager as AtomicReference<Any?>).set(parameters)
    }
}
