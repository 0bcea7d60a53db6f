/*
 * Stands in for NewPipe Extractor's core types: NewPipe (keeps the Downloader, Localization and
 * ContentCountry that init is given), ServiceList, Page, Image, InfoItem, Info, ListInfo,
 * MediaFormat, Extractor and ListExtractor. Extractors read their pages through the Downloader
 * from the YouTube stand-in (services.youtube.YoutubeFetch).
 */
package org.schabi.newpipe.extractor

import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.linkhandler.LinkHandler
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.services.youtube.YoutubeFetch
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

object NewPipe {
    lateinit var downloader: Downloader
        private set
    var preferredLocalization = Localization("en", "GB")
        private set
    var preferredContentCountry = ContentCountry("GB")
        private set

    @JvmStatic
    fun init(d: Downloader, l: Localization, c: ContentCountry) {
        downloader = d
        preferredLocalization = l
        preferredContentCountry = c
    }
}

object ServiceList {
    @JvmField val YouTube = YoutubeService(0)
}

class Page(val url: String?) {
    companion object {
        /**
         * Validity rests on the URL alone here, while NewPipe's Page also carries a body and
         * counts as valid with either one.
         */
        @JvmStatic fun isValid(page: Page?) = !page?.url.isNullOrEmpty()
    }
}

class Image(val url: String, val height: Int, val width: Int)

abstract class InfoItem(val serviceId: Int, val url: String, val name: String) {
    var thumbnails: List<Image> = emptyList()
}

abstract class Info(val serviceId: Int, val id: String, val url: String, val originalUrl: String, val name: String) {
    val errors = ArrayList<Throwable>()

    fun addError(t: Throwable) {
        errors.add(t)
    }
}

abstract class ListInfo<T : InfoItem>(serviceId: Int, handler: ListLinkHandler, name: String) :
    Info(serviceId, handler.id, handler.url, handler.originalUrl, name) {
    var relatedItems: List<T> = emptyList()
    var nextPage: Page? = null

    /** Fetches the extractor's page and takes its items and next page. */
    internal fun fill(extractor: ListExtractor<T>) {
        extractor.fetchPage()
        val page = extractor.initialPage
        relatedItems = page.items
        nextPage = page.nextPage
    }
}

enum class MediaFormat(val mimeType: String, val suffix: String) {
    MPEG_4("video/mp4", "mp4"), WEBM("video/webm", "webm"), M4A("audio/mp4", "m4a"), WEBMA("audio/webm", "webm");

    companion object {
        internal fun of(mime: String) = entries.firstOrNull { it.mimeType == mime }
    }
}

/** Reads one page (the link handler's address) and answers from it. */
abstract class Extractor(val service: YoutubeService, val linkHandler: LinkHandler) {
    private var page: JSONObject? = null
    private var country: ContentCountry? = null

    protected val json: JSONObject
        get() = page ?: throw IllegalStateException("Page is not fetched. Make sure you call fetchPage()")
    protected open val address: String get() = linkHandler.url
    val extractorContentCountry: ContentCountry get() = country ?: NewPipe.preferredContentCountry
    open val id: String get() = linkHandler.id
    open val url: String get() = linkHandler.url
    val name: String get() = json.optString("name")

    fun fetchPage() {
        if (page == null) page = YoutubeFetch.json(address)
    }

    fun ensureFetched() {
        json
    }

    fun forceContentCountry(c: ContentCountry) {
        country = c
    }
}

abstract class ListExtractor<R : InfoItem>(service: YoutubeService, handler: ListLinkHandler) : Extractor(service, handler) {
    val initialPage: InfoItemsPage<R> get() = itemsOf(json)

    fun getPage(page: Page?): InfoItemsPage<R> {
        require(Page.isValid(page)) { "Page doesn't contain an URL" }
        return itemsOf(YoutubeFetch.json(page!!.url!!))
    }

    @Suppress("UNCHECKED_CAST")
    private fun itemsOf(j: JSONObject) =
        InfoItemsPage(YoutubeFetch.items(j) as List<R>, j.optString("next").ifEmpty { null }?.let(::Page))

    class InfoItemsPage<T : InfoItem>(val items: List<T>, val nextPage: Page?)
}
