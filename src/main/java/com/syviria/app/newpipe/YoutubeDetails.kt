/*
 * Turns a video's StreamInfo, read through YoutubeStreams, into the JSON text for the watching
 * page. json fills in the fields and leaves out counts and dates the extractor did not supply; it
 * hands the related list to related and the description to text. Every title and channel name
 * first goes through YoutubeText.plain.
 */
package com.syviria.app.newpipe

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.Description
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * A video's details for the watching page: title, channel, counts, the
 * description and the related videos.
 */
object YoutubeDetails {
    /**
     * The details of the video [id] as a JSON object.
     */
    fun json(id: String): String {
        // Whatever YoutubeStreams.info throws is not caught here and reaches the caller.
        val info = YoutubeStreams.info(id)
        return JSONObject().apply {
            put("id", info.id)
            put("title", YoutubeText.plain(info.name))
            put("channel", YoutubeText.plain(info.uploaderName))
            // An empty channel address is left out rather than written as an empty string.
            info.uploaderUrl?.takeIf { it.isNotEmpty() }?.let { put("channelUrl", it) }
            // The tallest of the channel's pictures.
            info.uploaderAvatars.maxByOrNull { it.height }?.url?.let { put("channelAvatar", it) }
            // A negative count means the extractor had none, and the field is then left out, so
            // the page must treat each as optional; zero is still written.
            info.uploaderSubscriberCount.takeIf { it >= 0 }?.let { put("subscribers", it) }
            info.viewCount.takeIf { it >= 0 }?.let { put("views", it) }
            info.likeCount.takeIf { it >= 0 }?.let { put("likes", it) }
            // The upload date both as a time and as YouTube's own words.
            info.uploadDate?.instant?.let { put("uploaded", it.toEpochMilli()) }
            info.textualUploadDate?.let { put("uploadedText", it) }
            // Only positive durations are written; 0 counts as unknown.
            info.duration.takeIf { it > 0 }?.let { put("duration", it) }
            // live is always written, true or false.
            put("live", YoutubePicks.isLive(info))
            put("description", text(info.description))
            put("related", related(info))
        }.toString()
    }

    /**
     * The related videos, in the order given. Only streams are listed, and
     * only those whose id can be read from their address.
     */
    private fun related(info: StreamInfo): JSONArray = JSONArray().apply {
        for (item in info.relatedItems) {
            if (item !is StreamInfoItem) continue
            // An address the YouTube link handler cannot parse throws; runCatching turns that into
            // null and the item is skipped.
            val id = runCatching { ServiceList.YouTube.streamLHFactory.getId(item.url) }
                .getOrNull() ?: continue
            put(JSONObject().apply {
                put("id", id)
                put("title", YoutubeText.plain(item.name))
                item.uploaderName?.takeIf { it.isNotBlank() }
                    ?.let { put("channel", YoutubeText.plain(it)) }
                item.duration.takeIf { it > 0 }?.let { put("duration", it) }
                item.viewCount.takeIf { it >= 0 }?.let { put("views", it) }
                val type = item.streamType
                // Only live items get the flag; the others leave it out instead of writing false.
                if (type == StreamType.LIVE_STREAM
                    || type == StreamType.AUDIO_LIVE_STREAM
                ) put("live", true)
            })
        }
    }

    // The description as plain text: an HTML one is stripped of its markup.
    private fun text(content: Description?): String {
        if (content == null) return ""
        val value = content.content
        // A type other than HTML comes back unchanged; HTML goes through Html.fromHtml in legacy
        // mode, which separates block elements with blank lines, and the result is trimmed.
        return if (content.type != Description.HTML) value
        else Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
