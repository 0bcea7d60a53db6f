/*
 * Stands in for YouTube (https://www.youtube.com): a server on loopback, on a free port, that
 * serves the videos, channels and kiosks of stubs/youtube/catalog.json as plain JSON, search over
 * the titles, and the stream bytes of stubs/youtube/media, honouring YouTube's `&range=a-b`
 * (inclusive). Lists come in pages of PAGE items, each naming its next page. A video with a
 * "status" answers every request about it with that HTTP status.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object YoutubeStandIn {
    /** The system property that holds the address standing for https://www.youtube.com. */
    const val PROPERTY = "youtube.address"
    private const val PAGE = 3
    private val dir = File(System.getProperty("user.dir"), "stubs/youtube")
    private val catalog by lazy { JSONObject(File(dir, "catalog.json").readText()) }
    private val videos get() = catalog.getJSONObject("videos")
    private val channels get() = catalog.getJSONObject("channels")
    private var base: String? = null

    /** Starts the server once, sets [PROPERTY] to its address and returns that address. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        val address = base ?: run {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { x ->
                try {
                    serve(x)
                } catch (e: Exception) {
                    reply(x, 500, JSONObject().put("error", e.toString()))
                } finally {
                    x.close()
                }
            }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            // Started from a daemon thread, so the server's own thread never keeps the JVM alive.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            val host = server.address.address.hostAddress.let { if (':' in it) "[$it]" else it }
            "http://$host:${server.address.port}"
        }
        base = address
        System.setProperty(PROPERTY, address)
        return address
    }

    private fun serve(x: HttpExchange) {
        val path = x.requestURI.path
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val page = q["page"]?.toIntOrNull() ?: 0
        val video = q["v"]?.let { videos.optJSONObject(it) }
        video?.optInt("status")?.takeIf { it > 0 }?.let { return reply(x, it, JSONObject().put("error", "fault")) }
        val channel = Regex("/(?:channel/(UC[\\w-]{22})|(@[\\w.-]+))(/videos)?").matchEntire(path)
        when {
            // Here an unknown video gets status 404, whereas YouTube answers a watch request for a
            // missing video with status 200 and a page saying it is unavailable.
            path == "/watch" ->
                if (video == null) reply(x, 404, JSONObject().put("error", "This video is unavailable"))
                else reply(x, 200, watch(q["v"]!!, video))
            path == "/videoplayback" -> bytes(x, video, q["itag"], q["range"])
            path.startsWith("/hls/") -> file(x, path.removePrefix("/hls/"))
            path == "/results" -> {
                // Search keeps the videos whose title contains every query word, in catalog order,
                // while YouTube ranks its results and matches on more than titles.
                val words = (q["search_query"] ?: "").lowercase().split(' ').filter { it.isNotEmpty() }
                val found = ids(videos).filter { id ->
                    videos.getJSONObject(id).optString("title").lowercase().let { t -> words.all { it in t } }
                }
                reply(x, 200, list(x, q, found, page, q["search_query"] ?: ""))
            }
            path.startsWith("/feed/") -> {
                val kiosk = catalog.getJSONObject("kiosks").optJSONObject(path.removePrefix("/feed/"))
                when {
                    kiosk == null -> reply(x, 404, JSONObject().put("error", "No such kiosk"))
                    kiosk.has("countries") && q["gl"] !in strings(kiosk, "countries") ->
                        reply(x, 451, JSONObject().put("error", "This content is not available in ${q["gl"]}"))
                    else -> reply(x, 200, list(x, q, strings(kiosk, "videos"), page, kiosk.getString("name")))
                }
            }
            channel != null -> {
                val id = channel.groupValues[1].ifEmpty {
                    ids(channels).firstOrNull { channels.getJSONObject(it).getString("handle") == channel.groupValues[2] } ?: ""
                }
                val c = channels.optJSONObject(id)
                when {
                    c == null -> reply(x, 404, JSONObject().put("error", "This channel does not exist"))
                    channel.groupValues[3].isNotEmpty() -> reply(x, 200, list(x, q, strings(c, "videos"), page, "Videos"))
                    else -> reply(x, 200, channel(id, c))
                }
            }
            else -> reply(x, 404, JSONObject().put("error", "Not found"))
        }
    }

    private fun ids(o: JSONObject) = o.keys().asSequence().toList()

    private fun strings(o: JSONObject, name: String) = o.optJSONArray(name)?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()

    /** The streams a video offers, from its stream set in the catalog. */
    private fun streams(v: JSONObject?) = v?.optString("streams")?.let { catalog.getJSONObject("streams").optJSONArray(it) }
        .let { a -> List(a?.length() ?: 0) { a!!.getJSONObject(it) } }

    /** A page of video items, with the address of the next page while more are left. */
    private fun list(x: HttpExchange, q: Map<String, String>, ids: List<String>, page: Int, name: String): JSONObject {
        val from = page * PAGE
        val out = JSONObject().put("name", name).put("items", JSONArray(ids.drop(from).take(PAGE).map(::item)))
        if (from + PAGE < ids.size) {
            // The next page is named by a page number in its address, whereas YouTube continues
            // lists with continuation tokens sent to its API.
            val query = (q + ("page" to "${page + 1}")).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            out.put("next", "$base${x.requestURI.path}?$query")
        }
        return out
    }

    /** What a list shows of a video. */
    private fun item(id: String): JSONObject {
        val v = videos.getJSONObject(id)
        val channel = v.getString("channel")
        return JSONObject(v, arrayOf("title", "duration", "views", "uploaded", "uploadedText", "live", "short"))
            .put("id", id).put("channelId", channel)
            .put("channel", channels.getJSONObject(channel).getString("name"))
            .put("thumbnails", JSONArray(listOf(120 to 90, 480 to 360).map { (w, h) ->
                JSONObject().put("url", "https://i.ytimg.com/vi/$id/${if (w < 200) "default" else "hqdefault"}.jpg")
                    .put("width", w).put("height", h)
            }))
    }

    private fun images(id: String, sizes: List<Pair<Int, Int>>) = JSONArray(sizes.map { (w, h) ->
        JSONObject().put("url", "https://yt3.ggpht.com/$id=w$w-h$h").put("width", w).put("height", h)
    })

    /** A watch page: the item, its channel, the streams at this server's address, related videos. */
    private fun watch(id: String, v: JSONObject): JSONObject {
        val channel = v.getString("channel")
        val c = channels.getJSONObject(channel)
        return item(id).put("likes", v.optLong("likes", -1)).put("description", v.optString("description"))
            .put("subscribers", c.optLong("subscribers", -1))
            .put("channelAvatars", images(channel, listOf(88 to 88, 176 to 176)))
            .put("hls", v.optString("hls").ifEmpty { null }?.let { "$base/hls/$it" })
            .put("streams", JSONArray(streams(v).map { s ->
                JSONObject(s.toString()).put("url", "$base/videoplayback?v=$id&itag=${s.getInt("itag")}")
                    .put("contentLength", File(dir, "media/" + s.getString("file")).length())
            }))
            .put("related", JSONArray(strings(c, "videos").filter { it != id }.map(::item)))
    }

    private fun channel(id: String, c: JSONObject) = JSONObject(c, arrayOf("name", "subscribers", "description", "tags"))
        .put("id", id)
        .put("avatars", images(id, listOf(88 to 88, 176 to 176, 900 to 900)))
        .put("header", JSONObject().put("verified", c.optBoolean("verified"))
            .put("banners", images("$id-banner", listOf(1060 to 175, 2120 to 351))))
        .put("tabs", JSONArray(listOf("videos")))

    /** The bytes of one stream, all of them or the inclusive range a-b. */
    private fun bytes(x: HttpExchange, video: JSONObject?, itag: String?, range: String?) {
        val stream = streams(video).firstOrNull { it.getInt("itag").toString() == itag }
            ?: return reply(x, 404, JSONObject().put("error", "No such stream"))
        val all = File(dir, "media/" + stream.getString("file")).readBytes()
        val from = range?.substringBefore('-')?.toIntOrNull() ?: 0
        val to = minOf(range?.substringAfter('-')?.toIntOrNull() ?: all.lastIndex, all.lastIndex)
        if (from > to) return reply(x, 416, JSONObject().put("error", "Range outside the stream"))
        send(x, 200, all.copyOfRange(from, to + 1), stream.getString("mime"))
    }

    private fun file(x: HttpExchange, name: String) {
        val f = File(dir, "media/$name")
        if (!name.matches(Regex("[\\w.-]+")) || !f.isFile) return reply(x, 404, JSONObject().put("error", "Not found"))
        send(x, 200, f.readBytes(), if (name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t")
    }

    private fun reply(x: HttpExchange, code: Int, body: JSONObject) =
        send(x, code, body.toString().toByteArray(), "application/json")

    private fun send(x: HttpExchange, code: Int, body: ByteArray, type: String) {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) x.responseBody.write(body)
    }
}
