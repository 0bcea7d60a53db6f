/* Stands in for NewPipe Extractor's SearchExtractor and SearchInfo: the pages of a search. */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ListExtractor
import org.schabi.newpipe.extractor.ListInfo
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

/**
 * Unlike NewPipe's abstract SearchExtractor, this stub declares no suggestion, correction or
 * meta-info members.
 */
class SearchExtractor(service: YoutubeService, handler: SearchQueryHandler) : ListExtractor<InfoItem>(service, handler)

class SearchInfo(serviceId: Int, handler: SearchQueryHandler) : ListInfo<InfoItem>(serviceId, handler, "search") {
    companion object {
        @JvmStatic
        fun getInfo(service: YoutubeService, handler: SearchQueryHandler) =
            SearchInfo(service.serviceId, handler).also { it.fill(service.getSearchExtractor(handler)) }
    }
}
