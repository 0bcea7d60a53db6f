/* Stand-in for media3's CueGroup (obfuscated j0.c_2): the cues shown at one time. */
package j0

class c_2(@JvmField val cues: List<Any?>, @JvmField val presentationTimeUs: Long)
