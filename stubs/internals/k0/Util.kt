/*
 * Stand-ins for media3 common.util internals under their obfuscated names (package k0):
 * ListenerSet.Event (n_2), ListenerSet's ListenerHolder (p_2) with its flag builder,
 * ParsableByteArray (v_2), Consumer (i_2) and Log (a_2: d logs an error, m and n a warning).
 */
package k0

interface n_2 { fun invoke(listener: Any?) }

class p_2(@JvmField val a: Any?) {
    @JvmField val b = Flags()
    @JvmField var c = false
    @JvmField var d = false

    class Flags {
        @JvmField val flags = HashSet<Int>()

        fun c(flag: Int) {
            flags.add(flag)
        }
    }
}

class v_2(@JvmField val data: ByteArray)

fun interface i_2 { fun accept(value: Any?) }

object a_2 {
    @JvmStatic fun d(tag: String, message: String) { android.util.Log.e(tag, message) }

    @JvmStatic fun m(tag: String, message: String) { android.util.Log.w(tag, message) }

    @JvmStatic fun n(tag: String, message: String, t: Throwable?) { android.util.Log.w(tag, message, t) }
}
