/* Stands in for NewPipe Extractor's ChannelInfo: what a channel page says, filled by its reader. */
package org.schabi.newpipe.extractor.channel

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.Info
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler

class ChannelInfo(serviceId: Int, id: String, url: String, originalUrl: String, name: String) :
    Info(serviceId, id, url, originalUrl, name) {
    var subscriberCount = -1L
    var avatars: List<Image> = emptyList()
    var banners: List<Image> = emptyList()
    var tabs: List<ListLinkHandler> = emptyList()
    var description: String? = null
}
