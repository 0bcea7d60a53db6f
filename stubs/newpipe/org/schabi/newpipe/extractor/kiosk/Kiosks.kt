/*
 * Stands in for NewPipe Extractor's KioskList, KioskExtractor and KioskInfo: YouTube's fixed
 * feeds (kiosks), each known by an id and read from its own address with the content country.
 */
package org.schabi.newpipe.extractor.kiosk

import org.schabi.newpipe.extractor.ListExtractor
import org.schabi.newpipe.extractor.ListInfo
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandlerFactory
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** Kiosk ids with the feed path each is read from. */
class KioskList internal constructor(private val service: YoutubeService, vararg paths: Pair<String, String>) {
    /**
     * Holds only the link factory; NewPipe Extractor's KioskEntry also holds the factory that
     * builds the kiosk's extractor.
     */
    class KioskEntry internal constructor(val linkHandlerFactory: ListLinkHandlerFactory)

    val kiosks: Map<String, KioskEntry> = paths.associate { (id, path) -> id to KioskEntry(FeedLinks(id, path)) }
    val availableKiosks: Set<String> get() = kiosks.keys

    fun getExtractorById(id: String, nextPage: Page?) =
        KioskExtractor(service, (kiosks[id] ?: throw ExtractionException("No kiosk found with the type: $id")).linkHandlerFactory.fromId(id))

    private class FeedLinks(private val id: String, private val path: String) : ListLinkHandlerFactory() {
        override fun getUrl(id: String) = "https://www.youtube.com/feed/$path"

        override fun getId(url: String) =
            if (Regex("^https?://((www|m)\\.)?youtube\\.com/feed/$path([?#].*)?$").matches(url)) id
            else throw ParsingException("Not the $id kiosk: $url")
    }
}

class KioskExtractor(service: YoutubeService, handler: ListLinkHandler) : ListExtractor<StreamInfoItem>(service, handler) {
    override val address get() = "$url?gl=${extractorContentCountry.countryCode}"
}

class KioskInfo(serviceId: Int, handler: ListLinkHandler, name: String) : ListInfo<StreamInfoItem>(serviceId, handler, name)
