/* Stand-in for FlutterFirebasePerformancePlugin: its traces, and fail (handleFailure) replying with the wrapped error. */
package app.perfplugin

import app.perfbridge.PerfCall
import io.flutter.plugins.firebase.performance.GeneratedAndroidFirebasePerformancePigeonUtils

class PerfPlugin {
    companion object {
        @JvmField val traces = HashMap<Int, Any?>()

        @JvmStatic
        fun fail(call: PerfCall, e: Exception) = call.reply.reply(GeneratedAndroidFirebasePerformancePigeonUtils.wrapError(e))
    }
}
