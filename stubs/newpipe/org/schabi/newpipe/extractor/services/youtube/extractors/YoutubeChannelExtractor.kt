/*
 * Stands in for NewPipe Extractor's YoutubeChannelExtractor: reads a channel page, with the
 * members the app's inlined code names ensureFetched, header and unsupportedContent (an age gate).
 */
package org.schabi.newpipe.extractor.services.youtube.extractors

import org.json.JSONObject
import org.schabi.newpipe.extractor.Extractor
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.services.youtube.YoutubeFetch
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeChannelTabLinkHandlerFactory
import org.schabi.newpipe.extractor.services.youtube.text

class YoutubeChannelExtractor(service: YoutubeService, linkHandler: ListLinkHandler) : Extractor(service, linkHandler) {
    override val id: String get() = json.getString("id")
    override val url get() = "https://www.youtube.com/channel/$id"
    val avatars get() = YoutubeFetch.images(json.optJSONArray("avatars"))
    val subscriberCount get() = json.optLong("subscribers", -1)
    val description get() = json.text("description")
    val tags get() = YoutubeFetch.strings(json.optJSONArray("tags"))
    val header: JSONObject? get() = json.optJSONObject("header")
    val unsupportedContent: JSONObject? get() = json.optJSONObject("ageGate")

    /**
     * Each tab name goes straight into the path here, so livestreams gives /livestreams, where
     * NewPipe's tab factory maps it to /streams and rejects unknown tabs.
     */
    val tabs: List<ListLinkHandler>
        get() = YoutubeFetch.strings(json.optJSONArray("tabs")).map { tab ->
            val tabUrl = url + YoutubeChannelTabLinkHandlerFactory.getUrlSuffix(tab)
            ListLinkHandler(tabUrl, tabUrl, "channel/$id", listOf(tab), "")
        }
}
