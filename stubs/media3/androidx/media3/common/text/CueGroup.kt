/* Stand-in for media3's CueGroup: the cues shown at one time. */
package androidx.media3.common.text

class CueGroup(@JvmField val cues: List<Any?>, @JvmField val presentationTimeUs: Long)
