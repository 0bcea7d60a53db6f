/* Stand-in for media3's MediaCodecAdapter.Configuration: codec info, format, surface, crypto, loudness controller. */
package config

class CodecConfiguration(
    @JvmField val codecInfo: Any?,
    @JvmField val mediaFormat: Any?,
    @JvmField val surface: Any?,
    @JvmField val crypto: Any?,
    @JvmField val loudnessController: Any?
)
