/*
 * Stand-ins for media3 DRM events (package r0): DrmSessionEventListener (l, h is
 * onDrmSessionAcquired) and its EventDispatcher (k_2: window index a, media period id b).
 */
package r0

interface l { fun h(windowIndex: Int?, mediaPeriodId: Any?, state: Int) }

class k_2(@JvmField val a: Int, @JvmField val b: Any?)
