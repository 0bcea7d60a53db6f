/*
 * Stand-in for media3's DrmSessionEventListener (onDrmSessionAcquired) and its EventDispatcher
 * (window index, media period id).
 */
package androidx.media3.exoplayer.drm

interface DrmSessionEventListener {
    fun onDrmSessionAcquired(windowIndex: Int?, mediaPeriodId: Any?, state: Int)

    class EventDispatcher(@JvmField val windowIndex: Int, @JvmField val mediaPeriodId: Any?)
}
