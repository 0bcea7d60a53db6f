/*
 * Stand-ins for media3 common.util pieces: ListenerSet with its Event and its ListenerHolder
 * (which keeps a FlagSet.Builder), ParsableByteArray, Consumer and Log (e logs an error, w a
 * warning).
 */
package androidx.media3.common.util

import androidx.media3.common.FlagSet

class ListenerSet {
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
