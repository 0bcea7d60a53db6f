/*
 * Reads YouTube pages and searches through the NewPipe extractor and turns the results into JSON
 * strings shaped like yt-dlp output. Every public entry point calls ensureReady first, so NewPipe
 * is set up once with the device locale before any extraction. info goes through stream and
 * toYtdlpJson, which maps each stream to a format object through audio, video, height and size.
 * search keeps a small access-ordered cache of per-query Search states, so later pages continue
 * from the stored next page instead of starting over.
 */
package com.syviria.app.newpipe

import android.os.SystemClock
import android.util.Log

import java.util.Collections
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.services.youtube.ItagItem
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

object NewPipeYoutube {

    private const val TAG = "Save4kYoutube"

    @Volatile private var ready = false

    // 端末のロケールで NewPipe を一度だけ初期化する
    @Synchronized
    private fun ensureReady() {
        if (ready) return
        val locale = Locale.getDefault()
        // Localization takes the raw country, which may be empty, while ContentCountry falls back
        // to US when the locale has no country.
        NewPipe.init(
            NewPipeHttp,
            Localization(locale.language, locale.country),
            ContentCountry(locale.country.ifEmpty { "US" }),
        )
        // Set only after init returns without throwing, so a failed init leaves this false and the
        // next call tries again.
        ready = true
    }

    /**
     * Public hook that triggers initialization ahead of the first read or search.
     */
    fun ready() {
        ensureReady()
    }

    // 音声ストリームを yt-dlp 形式のフォーマットにする
    private fun audio(audioStream: AudioStream): JSONObject = JSONObject().apply {
        put("format_id", audioStream.itag.toString())
        put("ext", audioStream.format?.suffix ?: "m4a")
        put("vcodec", "none")
        // A blank or missing codec is guessed from the container: m4a gives mp4a, and anything
        // else gives opus.
        put("acodec", audioStream.codec?.takeIf { it.isNotBlank() } ?: if (audioStream.format?.suffix == "m4a") "mp4a" else "opus")
        size(audioStream.itagItem)?.let { put("filesize", it) }
        audioKbps(audioStream).let { kbps ->
            if (kbps > 0.0) {
                put("abr", kbps)
                put("tbr", kbps)
            }
        }
    }

    // 平均ビットレート (kbps) を優先し、無ければビットレート (bps) から換算する
    internal fun audioKbps(audioStream: AudioStream): Double = when {
        // averageBitrate is already in kbps and used as is, so 128 gives 128.0; otherwise bitrate
        // 129000 bps gives 129.0, and 0.0 means unknown.
        audioStream.averageBitrate > 0 -> audioStream.averageBitrate.toDouble()
        audioStream.bitrate > 0 -> audioStream.bitrate / 1000.0
        else -> 0.0
    }

    // 動画ストリームを yt-dlp 形式のフォーマットにする。withAudio は音声込みのストリームかどうか
    private fun video(videoStream: VideoStream, withAudio: Boolean): JSONObject {
        // The codec string can list video and audio codecs split by commas, so "avc1.4d401f,
        // mp4a.40.2" yields avc1.4d401f as vcodec and, when withAudio is set, mp4a.40.2 as acodec.
        val codecs = (videoStream.codec ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return JSONObject().apply {
            put("format_id", videoStream.itag.toString())
            put("ext", if (videoStream.format != null) videoStream.format.suffix else "mp4")
            if (videoStream.width > 0) put("width", videoStream.width)
            height(videoStream).let { h -> if (h > 0) put("height", h) }
            if (videoStream.fps > 0) put("fps", videoStream.fps)
            put("vcodec", codecs.firstOrNull() ?: if (videoStream.format?.suffix == "webm") "vp9" else "avc1")
            // Video-only streams always get none, and muxed streams fall back to mp4a when no
            // second codec is listed.
            put("acodec", if (withAudio) codecs.getOrNull(1) ?: "mp4a" else "none")
            size(videoStream.itagItem)?.let { put("filesize", it) }
            if (videoStream.bitrate > 0) put("tbr", videoStream.bitrate / 1000.0)
        }
    }

    // 高さが無いときは解像度の文字列 (例: 720p) から読む
    private fun height(videoStream: VideoStream): Int {
        if (videoStream.height > 0) return videoStream.height
        // Takes the digits before the first p, so 720p60 gives 720, a bare 1080 is parsed as is,
        // and anything non-numeric gives 0.
        return videoStream.resolution
            ?.let { if (it.indexOf('p') != -1) it.substring(0, it.indexOf('p')) else it }
            ?.toIntOrNull() ?: 0
    }

    // サイズ不明は null = 省略
    private fun size(itagItem: ItagItem?): Long? =
        itagItem?.contentLength?.takeIf { it > 0 }

    // StreamInfo を yt-dlp 形式のJSON文字列にする
    private fun toYtdlpJson(streamInfo: StreamInfo): String {
        val isLive = streamInfo.streamType.let { it == StreamType.LIVE_STREAM || it == StreamType.AUDIO_LIVE_STREAM }
        val formats = JSONArray()
        // ライブにはフォーマットを持たせない
        if (!isLive) {
            // Audio is sorted by bitrate ascending, and video by height and then bitrate, so the
            // highest quality comes last in each group; each video pair carries false for
            // video-only and true for muxed streams.
            streamInfo.audioStreams.sortedBy { audioKbps(it) }.forEach { formats.put(audio(it)) }
            (streamInfo.videoOnlyStreams.map { Pair(it, false) } + streamInfo.videoStreams.map { Pair(it, true) })
                .sortedWith(compareBy<Pair<VideoStream, Boolean>>({ height(it.first) }, { it.first.bitrate }))
                .forEach { formats.put(video(it.first, it.second)) }
        }
        return JSONObject().apply {
            put("id", streamInfo.id)
            put("title", streamInfo.name)
            // A missing uploader becomes an empty string and fills both uploader and channel.
            put("uploader", streamInfo.uploaderName ?: "")
            put("channel", streamInfo.uploaderName ?: "")
            if (streamInfo.duration > 0) put("duration", streamInfo.duration)
            // Picks the tallest thumbnail and writes none when the list is empty.
            streamInfo.thumbnails.maxByOrNull { it.height }?.let { put("thumbnail", it.url) }
            // The page URL is rebuilt from the id rather than taken from the input URL.
            put("webpage_url", "https://www.youtube.com/watch?v=${streamInfo.id}")
            put("extractor", "youtube")
            put("extractor_key", "Youtube")
            put("formats", formats)
            if (isLive) put("live_status", "is_live")
            put("_reader", "newpipe")
        }.toString()
    }

    // YouTube の動画ページを NewPipe で読み取る
    fun stream(url: String): StreamInfo {
        // Initialization must come before StreamInfo.getInfo, which fetches over the network and
        // may throw.
        ensureReady()
        return StreamInfo.getInfo(ServiceList.YouTube, url)
    }

    fun info(url: String): String {
        val t = SystemClock.elapsedRealtime()
        val json = toYtdlpJson(stream(url))
        Log.d(TAG, "newpipe read done in ${SystemClock.elapsedRealtime() - t} ms")
        return json
    }

    // 検索語ごとの読み込み状態
    class Search(val handler: SearchQueryHandler) {
        /**
         * Holds only stream items, in page order; it grows across calls and is never trimmed.
         */
        val videos = ArrayList<StreamInfoItem>()
        var next: Page? = null
        /**
         * Stays false until the first page has loaded, so a failed first fetch is retried on the
         * next call.
         */
        var begun = false
    }
    private const val SEARCH_CACHE = 3
    private val searchLock = Any()

    // 直近の検索をアクセス順で保持する
    private val searches = object : LinkedHashMap<String, Search>(SEARCH_CACHE + 1, 0.75f, true) {
        // accessOrder true plus this rule makes an LRU of three entries: adding a fourth query
        // evicts the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Search>?) = size > SEARCH_CACHE
    }

    // 検索結果をページ単位で返す。続きは要求されたページの分だけ読み込む
    fun search(query: String, page: Int, pageSize: Int): String {
        ensureReady()
        val t = SystemClock.elapsedRealtime()
        val svc = ServiceList.YouTube
        // The lock covers cache access and every network fetch, so concurrent searches run one at
        // a time and no Search is changed by two threads at once.
        val remaining = synchronized(searchLock) {
            // 動画の項目だけを溜める
            fun take(search: Search, items: List<*>) {
                for (item in items) {
                    if (item is StreamInfoItem) search.videos.add(item)
                }
            }
            // Queries match by exact string, and the lookup also refreshes the entry's recency.
            var s = searches[query]
            if (s == null) {
                val filters = listOf("videos")
                // Only the videos content filter is applied, with no sort filter.
                val q = svc.searchQHFactory.getUrl(query, filters, "")
                s = Search(SearchQueryHandler(q, q, query, Collections.unmodifiableList(filters), "")).also { searches[query] = it }
            }
            if (!s.begun) {
                val initial = SearchInfo.getInfo(svc, s.handler)
                take(s, initial.relatedItems)
                s.next = initial.nextPage
                s.begun = true
            }
            // 要求ページの末尾まで読み込む
            val target = (page + 1) * pageSize
            while (s.videos.size < target && Page.isValid(s.next)) {
                val more = svc.getSearchExtractor(s.handler).getPage(s.next)
                take(s, more.items)
                s.next = more.nextPage
            }
            // 要求ページの分だけ取り出す
            s.videos.drop(page * pageSize).take(pageSize)
        }
        // The locked block returns a new list built by drop and take, so the JSON is built outside
        // the lock; a page past the end gives no entries.
        val entries = JSONArray()
        for (v in remaining) {
            // ID を取れない項目は飛ばす
            val id = runCatching { svc.streamLHFactory.getId(v.url) }.getOrNull() ?: continue
            entries.put(JSONObject().apply {
                put("_type", "url")
                put("ie_key", "Youtube")
                put("id", id)
                put("url", "https://www.youtube.com/watch?v=$id")
                put("title", YoutubeText.plain(v.name))
                v.uploaderName?.takeIf { it.isNotBlank() }?.let { put("channel", YoutubeText.plain(it)) }
                if (v.duration > 0) put("duration", v.duration)
                // A view count below zero is treated as unknown and left out.
                if (v.viewCount >= 0) put("view_count", v.viewCount)
                if (v.streamType == StreamType.LIVE_STREAM || v.streamType == StreamType.AUDIO_LIVE_STREAM) put("live_status", "is_live")
            })
        }
        Log.d(TAG, "newpipe search page $page done in ${SystemClock.elapsedRealtime() - t} ms, ${entries.length()} videos")
        // The query text serves as the playlist id.
        return JSONObject()
            .put("_type", "playlist")
            .put("id", query)
            .put("entries", entries)
            .toString()
    }
}
