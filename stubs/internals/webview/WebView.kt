/*
 * Stand-ins for webview_flutter_android: WebViewClientImpl (ProxyWebViewClient) with its proxy API
 * and Pigeon registrar (the messenger, and a codec token; values pass as Java objects), and the
 * Pigeon reply adapters (ReplyCallback, also called ReplyListener) that hand the reply to the callback.
 */
package webview

import android.webkit.WebViewClient
import channels.MessageChannel
import io.flutter.plugin.common.BinaryMessenger
import lambdas.CallbackLambda

class ProxyWebViewClient(@JvmField val api: Api) : WebViewClient() {
    class Api(@JvmField val registrar: Registrar)

    class Registrar(@JvmField val messenger: BinaryMessenger) {
        fun createCodec(): Any = Any()
    }
}

class ReplyCallback(private val callback: CallbackLambda, private val kind: Int) : MessageChannel.Reply {
    override fun reply(reply: Any?) = callback(reply)
}

typealias ReplyListener = ReplyCallback
