/*
 * Stand-in for media3's ExoPlayerImpl as BasePlayerController and the bundles see it: its playback
 * settings (repeat mode, shuffle, seek increments, available commands) and the operations it
 * declares, which a concrete player supplies; verifyThread checks the application thread. The
 * bundles touch its metadata, video size and format, listeners, analytics and codec parameters.
 */
package player

import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.util.BasePlayerController
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import media.PlaybackSettings
import media.PlaybackTimeline

abstract class PlayerEngine : BasePlayerController() {
    @JvmField var repeatMode = 0
    @JvmField var shuffleEnabled = false
    @JvmField var maxSeekToPreviousMs = 3000L
    @JvmField var seekBackIncrementMs = 5000L
    @JvmField var seekForwardIncrementMs = 15000L
    @JvmField var availableCommands: MutableSet<Int> = HashSet()
    private val looper = Looper.myLooper()
    @JvmField var mediaMetadata: MediaMetadata? = null
    /** videoSize. */
    @JvmField var frameSize: Any? = null
    @JvmField var videoFormat: Any? = null
    @JvmField val listeners = ListenerSet()
    @JvmField val analytics = Analytics()
    /** The codec-parameter listener manager: it keeps the latest parameters. */
    @JvmField val noticeTarget = AtomicReference<Any?>()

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

    fun verifyThread() = check(Looper.myLooper() == looper) { "Player is accessed on the wrong thread" }

    abstract fun setItemsAt(items: List<*>, startIndex: Int, startPositionMs: Long)
    abstract fun replaceItems(fromIndex: Int, items: List<*>, toIndex: Int)
    abstract fun removeItems(fromIndex: Int, toIndex: Int)
    abstract fun moveItems(fromIndex: Int, toIndex: Int, newIndex: Int)
    abstract fun setItems(items: List<*>)
    abstract fun addItems(index: Int, items: List<*>)
    abstract fun setPlayWhenReady(playWhenReady: Boolean)
    abstract fun getCurrentItemIndex(): Int
    abstract fun getTimeline(): PlaybackTimeline
    abstract fun isPlayingAd(): Boolean
    abstract fun getCurrentPosition(): Long
    abstract fun getPlaybackSettings(): PlaybackSettings
    abstract fun setPlaybackSettings(settings: PlaybackSettings)
    abstract fun getContentPosition(): Long
    abstract fun getDuration(): Long
    abstract fun getPlaybackState(): Int
    abstract fun getPlayWhenReady(): Boolean
    abstract fun getSuppressionReason(): Int
    abstract fun getBufferedPosition(): Long
}
