/*
 * Stand-ins for media3 analytics (package p0): AnalyticsListener.EventTime (a_2) and
 * MediaMetricsListener (l) with its io error type w and frame totals y (dropped), z (played).
 */
package p0

class a_2(@JvmField val realtimeMs: Long, @JvmField val mediaPeriodId: Any?)

class l {
    @JvmField var w = 0
    @JvmField var y = 0
    @JvmField var z = 0
}
