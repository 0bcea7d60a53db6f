/*
 * Chooses which extracted streams a watch plays by filtering a StreamInfo down to progressive,
 * directly addressed streams and then ranking them. heights lists the choices a caller can offer.
 * muxed and video each take one of those heights back and fall back to the smallest stream when
 * nothing fits at or below it; audio supplies the sound for a video-only pick. The ranking helpers
 * at the end give smaller values to preferred streams, so every picker uses min comparisons.
 */
package com.syviria.app.newpipe

import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Which streams a watch plays, out of what NewPipe found.
 *
 * Pure functions over an extracted [StreamInfo]: no network, no player, no Context.
 */
object YoutubePicks {

    /** A progressive, directly addressed video stream of known height that is not AV1. */
    private fun playable(stream: VideoStream): Boolean =
        stream.isUrl && stream.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
            !(stream.codec ?: "").startsWith("av01") && stream.height > 0

    /** Every playable height, video-only and muxed together, each once, highest first. */
    fun heights(info: StreamInfo): List<Int> =
        (info.videoOnlyStreams.filter(::playable) + info.videoStreams.filter(::playable))
            .map { it.height }.distinct().sortedDescending()

    /** The tallest playable muxed stream at or below [height]; the smallest if none is. */
    fun muxed(info: StreamInfo, height: Int): VideoStream? {
        // Example: muxed heights 360 and 720 with a request of 480 give 360, while a request of
        // 240 finds nothing at or below it and falls back to 360.
        val viable = info.videoStreams.filter(::playable)
        return viable.filter { it.height <= height }.maxByOrNull { it.height }
            ?: viable.minByOrNull { it.height }
    }

    /**
     * Progressive audio, taken from the original (or untyped) tracks when there are any;
     * M4A first, then the highest average bitrate.
     */
    fun audio(info: StreamInfo): AudioStream? =
        (info.audioStreams.filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .filter { it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL }
            .ifEmpty { info.audioStreams.filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP } })
            .minWithOrNull(compareBy(::audioFormatRank, ::audioBitrateKey))

    fun isLive(info: StreamInfo): Boolean =
        info.streamType == StreamType.LIVE_STREAM || info.streamType == StreamType.AUDIO_LIVE_STREAM

    /**
     * The tallest playable video-only stream at or below [height]; the smallest if none is.
     * Among streams of that height, AVC first, then the highest bitrate.
     */
    fun video(info: StreamInfo, height: Int): VideoStream? {
        val viable = info.videoOnlyStreams.filter(::playable)
        // Returning here keeps maxOf below from throwing, since past this point reachable always
        // holds at least one stream.
        if (viable.isEmpty()) return null
        val reachable = viable.filter { it.height <= height }
            .ifEmpty { listOfNotNull(viable.minByOrNull { it.height }) }
        // Example: video-only heights 1080, 720 and 720 with a request of 900 leave the two 720
        // streams; an AVC one beats any other codec, and between two AVC ones the higher bitrate
        // wins.
        val best = reachable.maxOf { it.height }
        return reachable.filter { it.height == best }
            .minWith(compareBy(::videoCodecRank, ::videoBitrateKey))
    }
}

private fun audioFormatRank(a: AudioStream): Int = if (a.format == MediaFormat.M4A) 0 else 1
private fun videoCodecRank(v: VideoStream): Int = if ((v.codec ?: "").startsWith("avc")) 0 else 1
/**
 * Negated so that the min comparisons above pick the highest bitrate.
 */
private fun videoBitrateKey(v: VideoStream): Int = -v.bitrate
private fun audioBitrateKey(a: AudioStream): Int = -a.averageBitrate
