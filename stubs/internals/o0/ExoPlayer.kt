/*
 * Stand-ins for media3 ExoPlayer internals under their obfuscated names (package o0):
 * DecoderCounters (c_2), ExoPlayerImpl (E_2) with the parts the bundles touch, its
 * ComponentListener (z_2), MediaSourceList's forwarding listener (d0_2) and p0_2, whose x is a
 * delegate data-source factory.
 */
package o0

import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference

/** g: dropped buffers, e: rendered output buffers. */
class c_2 {
    @JvmField var e = 0
    @JvmField var g = 0
}

class E_2 {
    /** mediaMetadata. */
    @JvmField var n0: Any? = null
    /** videoSize. */
    @JvmField var frameSize: Any? = null
    @JvmField var videoFormat: Any? = null
    @JvmField val listeners = Listeners()
    @JvmField val analytics = Analytics()
    /** The codec-parameter listener manager: it keeps the latest parameters. */
    @JvmField val noticeTarget = AtomicReference<Any?>()

    /** ListenerSet: dispatch (sendEvent) calls the event on every live listener. */
    class Listeners {
        @JvmField val holders = CopyOnWriteArraySet<k0.p_2>()

        fun dispatch(eventFlag: Int, event: k0.n_2) {
            for (holder in holders) {
                if (holder.d) continue
                holder.b.c(eventFlag)
                event.invoke(holder.a)
            }
        }
    }

    /** DefaultAnalyticsCollector: event times for media periods, events sent to its listeners. */
    class Analytics {
        @JvmField val listeners = CopyOnWriteArrayList<Any?>()
        @JvmField val periods = Periods()

        fun readingTime(): p0.a_2 = timeFor(periods.reading)

        fun timeFor(period: Any?) = p0.a_2(SystemClock.elapsedRealtime(), period)

        fun send(time: p0.a_2?, eventId: Int, event: k0.n_2) {
            for (listener in listeners) event.invoke(listener)
        }
    }

    /** MediaPeriodQueueTracker: the period being read. */
    class Periods {
        @JvmField var reading: Any? = null
    }
}

class z_2(@JvmField val a: E_2)

/** y.i is the analytics collector events are forwarded to. */
class d0_2(@JvmField val y: Sources) {
    class Sources(@JvmField val i: r0.l)
}

class p0_2(@JvmField val x: Any?)
