/*
 * Stands in for NewPipe Extractor's stream types: StreamInfo (a watch page read through the
 * Downloader), StreamInfoItem (a video in a list), the Stream, AudioStream and VideoStream
 * addresses with their ItagItem, Description and the StreamType, DeliveryMethod and
 * AudioTrackType enums (real order, so ordinals match).
 */
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.Info
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.services.youtube.ItagItem
import org.schabi.newpipe.extractor.services.youtube.YoutubeFetch
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory
import org.schabi.newpipe.extractor.services.youtube.text

enum class StreamType { NONE, VIDEO_STREAM, AUDIO_STREAM, LIVE_STREAM, AUDIO_LIVE_STREAM, POST_LIVE_STREAM, POST_LIVE_AUDIO_STREAM }

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS, SS, TORRENT }

enum class AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY }

class Description(val content: String, val type: Int) {
    companion object {
        const val HTML = 1
    }
}

/**
 * This stub only ever gives LIVE_STREAM or VIDEO_STREAM, while the real YouTube extractor also
 * reports POST_LIVE_STREAM for finished live streams.
 */
private fun type(j: JSONObject) = if (j.optBoolean("live")) StreamType.LIVE_STREAM else StreamType.VIDEO_STREAM

private fun channelUrl(j: JSONObject) = j.text("channelId")?.let { "https://www.youtube.com/channel/$it" }

class StreamInfoItem internal constructor(j: JSONObject) :
    InfoItem(0, YoutubeStreamLinkHandlerFactory.getInstance().getUrl(j.getString("id")), j.getString("title")) {
    val uploaderName = j.text("channel")
    val uploaderUrl = channelUrl(j)
    val duration = j.optLong("duration", -1)
    val viewCount = j.optLong("views", -1)
    val uploadDate = YoutubeFetch.date(j)
    val textualUploadDate = j.text("uploadedText")
    val streamType = type(j)
    val isShortFormContent = j.optBoolean("short")

    init {
        thumbnails = YoutubeFetch.images(j.optJSONArray("thumbnails"))
    }
}

class StreamInfo internal constructor(originalUrl: String, j: JSONObject) : Info(
    0, j.getString("id"), YoutubeStreamLinkHandlerFactory.getInstance().getUrl(j.getString("id")), originalUrl, j.getString("title"),
) {
    val streamType = type(j)
    val uploaderName = j.text("channel")
    val uploaderUrl = channelUrl(j)
    val uploaderAvatars = YoutubeFetch.images(j.optJSONArray("channelAvatars"))
    val uploaderSubscriberCount = j.optLong("subscribers", -1)
    val viewCount = j.optLong("views", -1)
    val likeCount = j.optLong("likes", -1)
    val uploadDate = YoutubeFetch.date(j)
    val textualUploadDate = j.text("uploadedText")
    val duration = j.optLong("duration", 0)
    val thumbnails: List<Image> = YoutubeFetch.images(j.optJSONArray("thumbnails"))
    val description = Description(j.optString("description"), Description.HTML)
    val relatedItems: List<InfoItem> = YoutubeFetch.items(j, "related")
    val hlsUrl = j.optString("hls")
    private val streams = YoutubeFetch.objects(j.optJSONArray("streams"))
    val audioStreams = streams.filter { it.optString("kind") == "audio" }.map(::AudioStream)
    val videoOnlyStreams = streams.filter { it.optString("kind") == "video" }.map(::VideoStream)
    val videoStreams = streams.filter { it.optString("kind") == "muxed" }.map(::VideoStream)

    companion object {
        @JvmStatic
        fun getInfo(service: YoutubeService, url: String) =
            StreamInfo(url, YoutubeFetch.json(service.streamLHFactory.getUrl(service.streamLHFactory.getId(url))))
    }
}

abstract class Stream internal constructor(j: JSONObject) {
    val content: String = j.getString("url")
    /**
     * Fixed to true here, while in the real Stream it is false when content holds a manifest
     * instead of an address.
     */
    val isUrl = true
    val format = MediaFormat.of(j.optString("mime"))
    val deliveryMethod = DeliveryMethod.valueOf(j.optString("delivery", "PROGRESSIVE_HTTP"))
    val itagItem: ItagItem? = ItagItem(j)
    val itag = j.getInt("itag")
    val codec = j.text("codec")
    val bitrate = j.optInt("bitrate")
}

class AudioStream internal constructor(j: JSONObject) : Stream(j) {
    val averageBitrate = j.optInt("averageBitrate", -1)
    val audioTrackType = j.text("track")?.let(AudioTrackType::valueOf)
}

class VideoStream internal constructor(j: JSONObject) : Stream(j) {
    val width = j.optInt("width")
    val height = j.optInt("height")
    val fps = j.optInt("fps")
    @JvmField val resolution: String? = j.text("quality")
    val quality = resolution
}
