/* Stand-in for media3's SynchronousMediaCodecAdapter: the started codec and its loudness controller. */
package adapter

import android.media.MediaCodec
import audio.LoudnessController
import mediacodec.CodecAdapter

class SyncCodecAdapter(@JvmField val codec: MediaCodec, @JvmField val loudnessController: LoudnessController?) : CodecAdapter
