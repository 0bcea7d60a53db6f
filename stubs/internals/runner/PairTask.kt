/* Stand-in for an R8-merged Runnable ({ sink.success(reason) }): sends the text as an event. */
package runner

import io.flutter.plugin.common.EventChannel

class PairTask(private val sink: EventChannel.EventSink, private val kind: Int, private val text: String) : Runnable {
    override fun run() = sink.success(text)
}
