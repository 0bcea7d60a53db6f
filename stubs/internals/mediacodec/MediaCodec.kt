/*
 * Stand-ins for media3's MediaCodecAdapter.Factory (CodecAdapterFactory), MediaCodecAdapter
 * (CodecAdapter) and MediaCodecInfo (CodecInfo: codec name, detached-surface support).
 */
package mediacodec

import config.CodecConfiguration
import java.io.IOException

interface CodecAdapterFactory {
    @Throws(IOException::class)
    fun configureAndStartCodec(configuration: CodecConfiguration): CodecAdapter
}

interface CodecAdapter

class CodecInfo(@JvmField val name: String, @JvmField val detachedSurfaceSupported: Boolean)
