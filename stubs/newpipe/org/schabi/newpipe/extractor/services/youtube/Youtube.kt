/*
 * Stands in for NewPipe Extractor's YouTube service: YoutubeService, ItagItem, and the members the
 * app's inlined extractor code names FeedUrls (the feed address of a channel), ChannelVerification
 * (the header's verified badge) and BannerMapper (header to banner array, array to images).
 * YoutubeFetch reads every page through NewPipe's Downloader from the address that the system
 * property youtube.address gives for https://www.youtube.com, and turns the HTTP status into the
 * extractor's exceptions.
 */
package org.schabi.newpipe.extractor.services.youtube

import java.time.OffsetDateTime
import java.util.function.Function
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabExtractor
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.exceptions.UnsupportedContentInCountryException
import org.schabi.newpipe.extractor.kiosk.KioskList
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory
import org.schabi.newpipe.extractor.localization.DateWrapper
import org.schabi.newpipe.extractor.search.SearchExtractor
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class YoutubeService(val serviceId: Int) {
    val streamLHFactory: LinkHandlerFactory get() = YoutubeStreamLinkHandlerFactory.getInstance()
    val searchQHFactory = SearchQueryHandlerFactory()
    val kioskList get() = KioskList(this, "Trending" to "trending", "live" to "live")

    fun getSearchExtractor(query: SearchQueryHandler) = SearchExtractor(this, query)

    fun getChannelTabExtractor(linkHandler: ListLinkHandler) = ChannelTabExtractor(this, linkHandler)
}

class ItagItem internal constructor(j: JSONObject) {
    val id = j.getInt("itag")
    val contentLength = j.optLong("contentLength", -1)
    val isDrc: Boolean? = j.optBoolean("drc")
}

object FeedUrls {
    fun validate(channelIdOrUser: String) =
        if (channelIdOrUser.startsWith("user/")) "https://www.youtube.com/feeds/videos.xml?user=" + channelIdOrUser.removePrefix("user/")
        else "https://www.youtube.com/feeds/videos.xml?channel_id=" + channelIdOrUser.removePrefix("channel/")
}

object ChannelVerification {
    fun check(header: JSONObject) = header.optBoolean("verified")
}

/** 17: a channel header to its banner thumbnails; 18: thumbnails to images. */
class BannerMapper(private val case: Int) : Function<Any?, List<Any>> {
    override fun apply(t: Any?): List<Any> = when (case) {
        17 -> YoutubeFetch.objects((t as JSONObject).optJSONArray("banners"))
        18 -> (t as List<*>).map { YoutubeFetch.image(it as JSONObject) }
        else -> throw IllegalArgumentException("case $case")
    }
}

internal fun JSONObject.text(name: String): String? = optString(name).ifEmpty { null }

internal object YoutubeFetch {
    private val YOUTUBE = Regex("^https?://((www|m)\\.)?youtube\\.com")

    /** The page at [url] as JSON, its youtube.com address replaced by the stand-in's. */
    fun json(url: String): JSONObject {
        // Pages are read here as plain JSON from the address in youtube.address, unlike NewPipe's
        // YouTube service, which parses YouTube's own HTML pages and internal API responses.
        val address = url.replaceFirst(YOUTUBE, System.getProperty("youtube.address") ?: "https://www.youtube.com")
        val language = mapOf("Accept-Language" to listOf(NewPipe.preferredLocalization.localizationCode))
        val response = NewPipe.downloader.execute(Request("GET", address, language, null))
        val body = response.responseBody()
        val error = runCatching { JSONObject(body).getString("error") }.getOrNull()
        // In this stub the HTTP status alone picks the exception, whereas the real extractor
        // mostly learns that content is unavailable from what YouTube's response says, since
        // YouTube often answers such requests with status 200.
        return when (response.responseCode()) {
            200 -> try {
                JSONObject(body)
            } catch (e: JSONException) {
                throw ParsingException("Could not parse $url", e)
            }
            404 -> throw ContentNotAvailableException(error ?: "Not available: $url")
            429 -> throw ReCaptchaException("reCaptcha Challenge requested", url)
            451 -> throw UnsupportedContentInCountryException(error ?: "Not available in this country: $url")
            else -> throw ExtractionException("HTTP ${response.responseCode()} ${response.responseMessage()} from $url")
        }
    }

    fun objects(a: JSONArray?): List<JSONObject> = List(a?.length() ?: 0) { a!!.getJSONObject(it) }

    fun strings(a: JSONArray?): List<String> = List(a?.length() ?: 0) { a!!.getString(it) }

    fun items(j: JSONObject, name: String = "items") = objects(j.optJSONArray(name)).map(::StreamInfoItem)

    fun image(j: JSONObject) = Image(j.getString("url"), j.optInt("height", -1), j.optInt("width", -1))

    fun images(a: JSONArray?) = objects(a).map(::image)

    fun date(j: JSONObject) = j.text("uploaded")?.let { DateWrapper(OffsetDateTime.parse(it)) }
}
