/*
 * Stand-ins for media3 player pieces: DecoderReuseEvaluation (DecoderReuse), DecoderCounters
 * (DecoderStats, an alias of its stand-in), the video-size event (FrameSizeEvent), ExoPlayerImpl's
 * ComponentListener (PlayerListener, holding the player), CodecParameters (PlayerNotice) and the
 * steering callback of HlsContentSteeringTracker (PlaylistBridge, holding the tracker).
 */
package app.player

import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.DecoderCounters
import app.video.VideoOutput
import player.PlayerEngine

class DecoderReuse

typealias DecoderStats = DecoderCounters

class FrameSizeEvent(@JvmField val size: Any?) : ListenerSet.Event {
    override fun invoke(listener: Any?) = (listener as VideoOutput.Listener).onVideoSizeChanged(size)
}

class PlayerListener(@JvmField val player: PlayerEngine)

class PlayerNotice

class PlaylistBridge(@JvmField val playlist: Any?)
