/*
 * Stand-ins for media3 common types under their obfuscated names (package h0), where the bundle
 * calls members media3's stand-in does not have: Player.Listener (Z_2, the callbacks K_2 makes,
 * all with empty defaults), Metadata (P_2) and Rating (c0_2).
 */
package h0

interface Z_2 {
    fun onCues(cues: j0.c_2?) {}
    fun onMediaMetadataChanged(mediaMetadata: Any?) {}
    fun onMetadata(metadata: P_2?) {}
    fun onCues(cues: List<*>?) {}
}

class P_2

open class c0_2
