/*
 * Turns YouTube channel pages, channel video tabs and kiosks into compact JSON strings of video
 * entries, and serves later pages of those lists on request. channel and kiosk store the
 * continuation of their list in a shared, size-bounded map under "channel:<url>" or "kiosk:<id>".
 * more looks that key up, fetches the next page through the tab extractor or the matching kiosk
 * extractor, and replaces the entry with the newer continuation. Every public entry point calls
 * NewPipeYoutube.ready() first, and all list output passes through page.
 */
package com.syviria.app.newpipe

import android.os.SystemClock
import android.util.Log
import org.schabi.newpipe.extractor.services.youtube.BannerMapper
import org.schabi.newpipe.extractor.services.youtube.FeedUrls
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeChannelExtractor
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeChannelLinkHandlerFactory
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeChannelTabLinkHandlerFactory
import org.schabi.newpipe.extractor.utils.Messages
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.utils.KioskLoader
import org.schabi.newpipe.extractor.services.youtube.ChannelVerification
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.linkhandler.LinkHandler
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import java.util.Collections
import java.util.Optional
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.UnsupportedContentInCountryException

object YoutubeBrowse {
    private const val TAG = "Save4kBrowse"

    /**
     * Continuation state: page is the next page to fetch. A non-null tab means the list came from
     * a channel tab; a null tab means a kiosk, whose extractor more finds again from url.
     */
    class Next(val url: String, val page: Page?, val tab: ListLinkHandler? = null)

    /**
     * The third constructor argument true makes the map access-ordered, so reads as well as writes
     * refresh an entry. Once size exceeds 12, the least recently used entry is evicted. The map
     * has no locking of its own, so every access is wrapped in synchronized(nexts).
     */
    private val nexts = object : LinkedHashMap<String, Next>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Next>?) = size > 12
    }

    private val service get() = ServiceList.YouTube

    /**
     * Builds {"items": [...], "more": more}. Items that are not streams, or whose URL yields no id
     * (item returns null), are dropped, so items can be shorter than list.
     */
    private fun page(list: List<InfoItem>, more: Boolean): JSONObject =
        JSONObject().put(
            "items", JSONArray().apply { list.forEach { if (it is StreamInfoItem) item(it)?.let(::put) } },
        ).put("more", more)

    /**
     * Each channel field is read in its own try block, so a failure is recorded on info through
     * addError and the default value stays, instead of aborting the whole call.
     */
    fun channel(url: String): String {
        NewPipeYoutube.ready()
        val t0 = SystemClock.elapsedRealtime()
        val ch = YoutubeChannelExtractor(service, YoutubeChannelLinkHandlerFactory.getInstance().fromUrl(url))
            .apply { fetchPage() }
        val info = ChannelInfo(
            ch.service.serviceId, ch.id, ch.url, (ch.linkHandler as LinkHandler).originalUrl, ch.name,
        )
        // Defaults set before the guarded reads. A subscriber count of -1 means unknown and is
        // kept out of the JSON by the >= 0 check below.
        info.subscriberCount = -1
        info.avatars = Collections.emptyList()
        info.banners = Collections.emptyList()
        info.tabs = Collections.emptyList()
        try {
            info.avatars = ch.avatars
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            ch.ensureFetched()
            // Banners are read only when unsupportedContent is null; otherwise the list stays
            // empty.
            info.banners = if (ch.unsupportedContent == null) {
                Optional.ofNullable(ch.header).map(BannerMapper(17)).map(BannerMapper(18))
                    .orElse(Collections.emptyList()) as List<Image>
            } else {
                Collections.emptyList()
            }
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            try {
                FeedUrls.validate(ch.id)
            } catch (exception: Exception) {
                throw ParsingException("Could not get feed URL", exception)
            }
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            info.subscriberCount = ch.subscriberCount
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            info.description = ch.description
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            Collections.emptyList<Image>()
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            ch.ensureFetched()
            if (ch.unsupportedContent == null) {
                // The result of the check is not stored. Only an exception from it, or a missing
                // header, reaches info as an error.
                ChannelVerification.check(
                    ch.header ?: throw ParsingException("Could not get channel verified status, no channel header has been extracted")
                )
            }
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            info.tabs = ch.tabs
        } catch (e: Exception) {
            info.addError(e)
        }
        try {
            ch.tags
        } catch (e: Exception) {
            info.addError(e)
        }
        // Picks the first tab whose content filters contain "videos". With no such tab, videosInfo
        // is null: no continuation is stored, and the output has an empty videos array and more
        // false.
        val videos = info.tabs.firstOrNull { "videos" in it.contentFilters }
        val videosInfo = videos?.let { ChannelTabInfo.getInfo(service, it) }
        // The key uses url exactly as passed, so a later more call must use the same string.
        if (videosInfo != null) synchronized(nexts) { nexts["channel:$url"] = Next(url, videosInfo.nextPage, videos) }
        Log.d(TAG, "channel read in ${SystemClock.elapsedRealtime() - t0} ms")
        return JSONObject().apply {
            put("url", info.url)
            put("name", YoutubeText.plain(info.name))
            // For avatars of widths 88, 176 and 900, the 900-wide URL is used.
            info.avatars.maxByOrNull { it.width }?.url?.let { put("avatar", it) }
            info.banners.maxByOrNull { it.height }?.url?.let { put("banner", it) }
            if (info.subscriberCount >= 0) put("subscribers", info.subscriberCount)
            info.description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
            // page is reused only for its item filtering; its two fields are then copied into the
            // channel object.
            val videoPage = page(videosInfo?.relatedItems ?: emptyList(), videosInfo != null && Page.isValid(videosInfo.nextPage))
            put("videos", videoPage.getJSONArray("items"))
            put("more", videoPage.getBoolean("more"))
        }.toString()
    }

    /**
     * Builds the videos tab link straight from the channel id, without loading the channel page.
     * more is always false and nothing is stored in nexts, so a more call for this list finds no
     * entry.
     */
    fun feed(url: String): String {
        NewPipeYoutube.ready()
        val t0 = SystemClock.elapsedRealtime()
        val id = YoutubeChannelLinkHandlerFactory.getInstance().fromUrl(url).id
        val ch = listOf("videos")
        // A ListLinkHandler for the channel feed path
        val feedUrl = "https://www.youtube.com/$id${YoutubeChannelTabLinkHandlerFactory.getUrlSuffix(ch[0])}"
        // The content filter list is ["videos"] and the sort filter is empty.
        val link = ListLinkHandler(feedUrl, feedUrl, id, ch, "")
        val info = ChannelTabInfo.getInfo(service, link)
        Log.d(TAG, "channel's newest: ${info.relatedItems.size} in ${SystemClock.elapsedRealtime() - t0} ms")
        return page(info.relatedItems, false).toString()
    }

    @Throws(JSONException::class)
    fun item(v: StreamInfoItem): JSONObject? {
        // A URL that YoutubeIds cannot parse gives null, and page then skips the item.
        val id = runCatching { YoutubeStreamLinkHandlerFactory.getInstance().getId(v.url) }.getOrNull() ?: return null
        return JSONObject().apply {
            put("id", id)
            put("title", YoutubeText.plain(v.name))
            v.uploaderName?.takeIf { it.isNotBlank() }?.let { put("channel", YoutubeText.plain(it)) }
            v.uploaderUrl?.takeIf { it.isNotBlank() }?.let { put("channelUrl", it) }
            // Optional fields are written only when known. A duration of 0 is omitted, while a
            // view count of 0 is kept and only negative counts are omitted.
            if (v.duration > 0) put("duration", v.duration)
            if (v.viewCount >= 0) put("views", v.viewCount)
            v.uploadDate?.instant?.toEpochMilli()?.let { put("uploaded", it) }
            v.textualUploadDate?.let { put("uploadedText", it) }
            when (v.streamType) {
                StreamType.LIVE_STREAM, StreamType.AUDIO_LIVE_STREAM -> put("live", true)
                else -> Unit
            }
            if (v.isShortFormContent) put("short", true)
        }
    }

    /**
     * If the first fetch throws UnsupportedContentInCountryException, a fresh extractor is fetched
     * with content country "US". A second failure propagates to the caller.
     */
    fun kiosk(id: String): String {
        NewPipeYoutube.ready()
        val t0 = SystemClock.elapsedRealtime()
        var extractor = service.kioskList.getExtractorById(id, null)
        try {
            extractor.fetchPage()
        } catch (e: UnsupportedContentInCountryException) {
            extractor = service.kioskList.getExtractorById(id, null)
            extractor.forceContentCountry(ContentCountry("US"))
            extractor.fetchPage()
        }
        val link = extractor.linkHandler as ListLinkHandler
        val info = KioskInfo(extractor.service.serviceId, link, extractor.name)
        val items = KioskLoader.load(info, extractor)
        info.relatedItems = items.items
        info.nextPage = items.nextPage
        // The continuation is stored with a null tab, so more later resolves the kiosk by matching
        // info.url.
        synchronized(nexts) { nexts["kiosk:$id"] = Next(info.url, info.nextPage) }
        Log.d(TAG, "kiosk $id: ${info.relatedItems.size} items in ${SystemClock.elapsedRealtime() - t0} ms")
        return page(info.relatedItems, Page.isValid(info.nextPage)).toString()
    }

    // Lists the available kiosk ids, leaving out Trending.
    fun kiosks(): String {
        NewPipeYoutube.ready()
        return JSONArray().apply {
            service.kioskList.availableKiosks.filterNot { it == "Trending" }.forEach(::put)
        }.toString()
    }

    /**
     * key must be one stored by channel or kiosk. An unknown or evicted key, or a continuation
     * with no further page, returns an empty page with more false instead of an error.
     */
    fun more(key: String): String {
        NewPipeYoutube.ready()
        val next = synchronized(nexts) { nexts[key] } ?: return page(emptyList(), false).toString()
        val nextPage = next.page?.takeIf { Page.isValid(it) } ?: return page(emptyList(), false).toString()
        val result = if (next.tab != null) {
            service.getChannelTabExtractor(next.tab).getPage(nextPage)
        } else {
            val kioskList = service.kioskList
            // Uses the first kiosk whose link factory accepts the stored url. If none accepts it,
            // ExtractionException is thrown.
            val kiosk = kioskList.kiosks.values.firstOrNull { it.linkHandlerFactory.acceptUrl(next.url) }
                ?: throw ExtractionException(Messages.concat("Could not find a kiosk that fits to the url: ", next.url))
            kioskList.getExtractorById(kiosk.linkHandlerFactory.getId(next.url), null).getPage(nextPage)
        }
        // Overwriting the entry lets repeated calls walk forward one page at a time. After the
        // last page, the next call returns an empty result.
        synchronized(nexts) { nexts[key] = Next(next.url, result.nextPage, next.tab) }
        return page(result.items, Page.isValid(result.nextPage)).toString()
    }
}
