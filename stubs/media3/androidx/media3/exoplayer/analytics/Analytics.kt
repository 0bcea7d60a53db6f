/*
 * Stand-ins for media3 analytics: AnalyticsListener.EventTime and MediaMetricsListener with its
 * io error type and frame totals (dropped, played).
 */
package androidx.media3.exoplayer.analytics

interface AnalyticsListener {
    class EventTime(@JvmField val realtimeMs: Long, @JvmField val mediaPeriodId: Any?)
}

class MediaMetricsListener {
    @JvmField var ioErrorType = 0
    @JvmField var droppedFrames = 0
    @JvmField var playedFrames = 0
}
