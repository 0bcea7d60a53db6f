/*
 * Stand-ins for media3 player pieces: DecoderReuseEvaluation (DecoderReuse), DecoderCounters
 * (DecoderStats, the same class as o0.c_2), the video-size event (FrameSizeEvent), ExoPlayerImpl's
 * ComponentListener (PlayerListener, holding the player), CodecParameters (PlayerNotice) and the
 * steering callback of HlsContentSteeringTracker (PlaylistBridge, holding the tracker).
 */
package app.player

import app.video.VideoOutput

class DecoderReuse

typealias DecoderStats = o0.c_2

class FrameSizeEvent(@JvmField val size: Any?) : k0.n_2 {
    override fun invoke(listener: Any?) = (listener as VideoOutput.Listener).onVideoSizeChanged(size)
}

class PlayerListener(@JvmField val player: o0.E_2)

class PlayerNotice

class PlaylistBridge(@JvmField val playlist: Any?)
