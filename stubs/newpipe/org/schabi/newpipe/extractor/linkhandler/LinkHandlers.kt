/*
 * Stands in for NewPipe Extractor's link handlers (an address with its id) and their factories,
 * which read the id out of an address and build the address back from it.
 */
package org.schabi.newpipe.extractor.linkhandler

import java.net.URLEncoder
import org.schabi.newpipe.extractor.exceptions.ParsingException

open class LinkHandler(val originalUrl: String, val url: String, val id: String)

open class ListLinkHandler(originalUrl: String, url: String, id: String, val contentFilters: List<String>, val sortFilter: String) :
    LinkHandler(originalUrl, url, id)

class SearchQueryHandler(originalUrl: String, url: String, val searchString: String, contentFilters: List<String>, sortFilter: String) :
    ListLinkHandler(originalUrl, url, searchString, contentFilters, sortFilter)

abstract class LinkHandlerFactory {
    /** The id in [url]; a ParsingException when the address is not one of this factory's. */
    abstract fun getId(url: String): String
    abstract fun getUrl(id: String): String

    fun acceptUrl(url: String) = try {
        getId(url)
        true
    } catch (e: ParsingException) {
        false
    }
}

abstract class ListLinkHandlerFactory : LinkHandlerFactory() {
    fun fromUrl(url: String) = fromId(getId(url), url)

    fun fromId(id: String, originalUrl: String = getUrl(id)) = ListLinkHandler(originalUrl, getUrl(id), id, emptyList(), "")
}

class SearchQueryHandlerFactory {
    fun getUrl(query: String, contentFilter: List<String>, sortFilter: String) =
        "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8")
}
