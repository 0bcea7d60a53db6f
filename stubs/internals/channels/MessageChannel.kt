/*
 * Stand-in for Flutter's BasicMessageChannel: send hands the message to the messenger on the
 * channel's name (method "send", as the messenger stand-in carries calls) and passes the answer to
 * the reply: the value, [code, message, details] for an error, null otherwise.
 */
package channels

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class MessageChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: Any?,
    private val taskQueue: Any?
) {
    fun interface Reply { fun reply(reply: Any?) }

    fun send(message: Any?, reply: Reply?) {
        messenger.invokeMethod(name, "send", message, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply?.reply(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply?.reply(listOf(errorCode, errorMessage, errorDetails))
            }

            override fun notImplemented() {
                reply?.reply(null)
            }
        })
    }
}
