/* Stands in for NewPipe Extractor's ChannelTabExtractor and ChannelTabInfo: a channel tab's pages. */
package org.schabi.newpipe.extractor.channel.tabs

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ListExtractor
import org.schabi.newpipe.extractor.ListInfo
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

/**
 * Both classes take a YoutubeService where NewPipe Extractor's take any StreamingService.
 */
class ChannelTabExtractor(service: YoutubeService, handler: ListLinkHandler) : ListExtractor<InfoItem>(service, handler)

class ChannelTabInfo(serviceId: Int, handler: ListLinkHandler) :
    ListInfo<InfoItem>(serviceId, handler, handler.contentFilters.firstOrNull() ?: "") {
    companion object {
        @JvmStatic
        fun getInfo(service: YoutubeService, handler: ListLinkHandler) =
            ChannelTabInfo(service.serviceId, handler).also { it.fill(service.getChannelTabExtractor(handler)) }
    }
}
