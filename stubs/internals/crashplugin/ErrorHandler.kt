/*
 * Stand-in for FlutterFirebaseCrashlyticsPlugin: its build id and test event sink, and handle
 * (handleFailure), which replies with the wrapped error.
 */
package crashplugin

import app.dispatch2.CrashReporter
import io.flutter.plugin.common.EventChannel
import pigeon.PigeonUtils

class ErrorHandler(@JvmField val buildId: String?, @JvmField val sink: EventChannel.EventSink?) {
    companion object {
        @JvmStatic
        fun handle(reporter: CrashReporter, e: Exception) = reporter.reply.reply(PigeonUtils.wrapError(e))
    }
}
