/* Stand-in for media3's Util arithmetic BasePlayerController uses (-9223372036854775807 is the unset time). */
package mediautil

import android.os.SystemClock

object MediaUtil {
    private const val TIME_UNSET = -9223372036854775807L

    /** getNowUnixTimeMs: wall-clock now, from elapsed time and the given epoch offset when set. */
    @JvmStatic
    fun nowUnixTimeMs(elapsedRealtimeEpochOffsetMs: Long) =
        if (elapsedRealtimeEpochOffsetMs == TIME_UNSET) System.currentTimeMillis()
        else SystemClock.elapsedRealtime() + elapsedRealtimeEpochOffsetMs

    @JvmStatic
    fun constrain(value: Int, min: Int, max: Int) = maxOf(min, minOf(value, max))

    /** percentInt. */
    @JvmStatic
    fun percent(numerator: Long, denominator: Long) = (numerator * 100 / denominator).toInt()

    @JvmStatic
    fun usToMs(timeUs: Long) = if (timeUs == TIME_UNSET) timeUs else timeUs / 1000
}
