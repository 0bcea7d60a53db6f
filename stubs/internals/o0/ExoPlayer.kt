/*
 * Stand-ins for media3 ExoPlayer internals under their obfuscated names (package o0):
 * ExoPlayerImpl (E_2) with the parts the bundles touch, its ComponentListener (z_2), and p0_2,
 * whose x is a delegate data-source factory.
 */
package o0

import android.os.SystemClock
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference

class E_2 {
    @JvmField var mediaMetadata: MediaMetadata? = null
    /** videoSize. */
    @JvmField var frameSize: Any? = null
    @JvmField var videoFormat: Any? = null
    @JvmField val listeners = Listeners()
    @JvmField val analytics = Analytics()
    /** The codec-parameter listener manager: it keeps the latest parameters. */
    @JvmField val noticeTarget = AtomicReference<Any?>()

    /** ListenerSet: dispatch (sendEvent) calls the event on every live listener. */
    class Listeners {
        @JvmField val holders = CopyOnWriteArraySet<ListenerSet.ListenerHolder>()

        fun dispatch(eventFlag: Int, event: ListenerSet.Event) {
            for (holder in holders) {
                if (holder.released) continue
                holder.flagsBuilder.add(eventFlag)
                event.invoke(holder.listener)
            }
        }
    }

    /** DefaultAnalyticsCollector: event times for media periods, events sent to its listeners. */
    class Analytics {
        @JvmField val listeners = CopyOnWriteArrayList<Any?>()
        @JvmField val periods = Periods()

        fun readingTime(): AnalyticsListener.EventTime = timeFor(periods.reading)

        fun timeFor(period: Any?) = AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), period)

        fun send(time: AnalyticsListener.EventTime?, eventId: Int, event: ListenerSet.Event) {
            for (listener in listeners) event.invoke(listener)
        }
    }

    /** MediaPeriodQueueTracker: the period being read. */
    class Periods {
        @JvmField var reading: Any? = null
    }
}

class z_2(@JvmField val a: E_2)

class p0_2(@JvmField val x: Any?)
