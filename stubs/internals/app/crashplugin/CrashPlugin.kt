/* Stand-in for FlutterFirebaseCrashlyticsPlugin: fail (handleFailure) replies with the wrapped error. */
package app.crashplugin

import app.crashbridge.CrashCall
import app.replies.Replies

class CrashPlugin {
    companion object {
        @JvmStatic
        fun fail(call: CrashCall, e: Exception) = call.reply.reply(Replies.failure(e))
    }
}
