/* Stand-in for Flutter's EventSink implementation: sendText and sendList both send the value as an event. */
package app.channel

import io.flutter.plugin.common.EventChannel

class BufferedSink(private val sink: EventChannel.EventSink) : EventChannel.EventSink by sink {
    fun sendText(text: String?) = success(text)

    fun sendList(items: ArrayList<*>?) = success(items)
}
