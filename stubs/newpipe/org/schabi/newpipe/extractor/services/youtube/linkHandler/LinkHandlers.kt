/*
 * Stands in for NewPipe Extractor's YouTube link handler factories: video addresses (watch,
 * shorts, live, embed, youtu.be) to their 11-character id, channel addresses (channel/UC..., c/,
 * user/, @handle) to their id, and the path of a channel tab.
 */
package org.schabi.newpipe.extractor.services.youtube.linkHandler

import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandlerFactory

class YoutubeStreamLinkHandlerFactory private constructor() : LinkHandlerFactory() {
    override fun getId(url: String) = ID.find(url)?.groupValues?.get(1) ?: throw ParsingException("Not a YouTube video address: $url")

    override fun getUrl(id: String) = "https://www.youtube.com/watch?v=$id"

    companion object {
        private val ID = Regex(
            "^(?:https?://)?(?:(?:www|m|music)\\.)?(?:youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|shorts/|live/|embed/)|youtu\\.be/)([\\w-]{11})(?![\\w-])",
        )
        private val INSTANCE = YoutubeStreamLinkHandlerFactory()

        @JvmStatic fun getInstance() = INSTANCE
    }
}

class YoutubeChannelLinkHandlerFactory private constructor() : ListLinkHandlerFactory() {
    override fun getId(url: String) = ID.find(url)?.groupValues?.get(1) ?: throw ParsingException("Not a YouTube channel address: $url")

    override fun getUrl(id: String) = "https://www.youtube.com/$id"

    companion object {
        private val ID = Regex("^(?:https?://)?(?:(?:www|m)\\.)?youtube\\.com/((?:channel|c|user)/[\\w.-]+|@[\\w.-]+)(?:[/?#].*)?$")
        private val INSTANCE = YoutubeChannelLinkHandlerFactory()

        @JvmStatic fun getInstance() = INSTANCE
    }
}

object YoutubeChannelTabLinkHandlerFactory {
    @JvmStatic fun getUrlSuffix(tab: String) = "/$tab"
}
