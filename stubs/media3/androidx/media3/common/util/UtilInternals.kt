/*
 * Stand-ins for media3 common.util pieces: ListenerSet (dispatch is sendEvent) with its Event and
 * its ListenerHolder (which keeps a FlagSet.Builder), ParsableByteArray, Consumer and Log (e logs
 * an error, w a warning).
 */
package androidx.media3.common.util

import androidx.media3.common.FlagSet
import java.util.concurrent.CopyOnWriteArraySet

class ListenerSet {
    @JvmField val holders = CopyOnWriteArraySet<ListenerHolder>()

    /** sendEvent: calls the event on every live listener. */
    fun dispatch(eventFlag: Int, event: Event) {
        for (holder in holders) {
            if (holder.released) continue
            holder.flagsBuilder.add(eventFlag)
            event.invoke(holder.listener)
        }
    }

    interface Event { fun invoke(listener: Any?) }

    /** listener, flagsBuilder, needsIterationFinishedEvent and released, as in ListenerSet. */
    class ListenerHolder(@JvmField val listener: Any?) {
        @JvmField val flagsBuilder = FlagSet.Builder()
        @JvmField var needsIterationFinishedEvent = false
        @JvmField var released = false
    }
}

class ParsableByteArray(@JvmField val data: ByteArray)

fun interface Consumer { fun accept(value: Any?) }

object Log {
    @JvmStatic fun e(tag: String, message: String) { android.util.Log.e(tag, message) }

    @JvmStatic fun w(tag: String, message: String) { android.util.Log.w(tag, message) }

    @JvmStatic fun w(tag: String, message: String, t: Throwable?) { android.util.Log.w(tag, message, t) }
}
