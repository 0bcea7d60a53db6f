/*
 * Stand-ins for media3 source internals under their obfuscated names: LoadEventInfo (v_2),
 * MediaLoadData (A_2, a is the data type), MediaSourceEventListener (M_2) and
 * ProgressiveMediaPeriod (Z_2, whose E sets the seek map).
 */
package androidx.media3.exoplayer.source

import app.source.SourceEvent

class v_2

class A_2(@JvmField val a: Int)

interface M_2

class Z_2 {
    @JvmField var seekMap: SourceEvent? = null

    fun E(map: SourceEvent?) {
        seekMap = map
    }
}
