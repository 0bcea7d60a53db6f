/*
 * Acts as the extractor's Downloader by turning each Request into a blocking HttpURLConnection
 * with fixed timeouts and a desktop-browser user agent. The request's headers are copied over, any
 * body is streamed with a fixed length, and the reply is read fully as UTF-8 text into a Response.
 * Status 429 is thrown as ReCaptchaException instead of being returned. The connection is
 * disconnected in the finally block whatever the outcome.
 */
package com.syviria.app.newpipe

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/**
 * HTTP implementation NewPipe's extractor uses for its requests.
 */
object NewPipeHttp : Downloader() {

    /**
     * This agent is set before the request's headers are copied, so a User-Agent header in the
     * request replaces it.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
    /**
     * Timeouts are in milliseconds, 8 s to connect and 12 s between reads, so a stalled request
     * fails with an IOException rather than holding a pool thread indefinitely.
     */
    private const val CONNECT_MS = 8000
    private const val READ_MS = 12000

    override fun execute(request: Request): Response {
        val url = URL(request.url())
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.httpMethod()
            conn.connectTimeout = CONNECT_MS
            conn.readTimeout = READ_MS
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", USER_AGENT)
            for ((key, values) in request.headers()) {
                // Skip Accept-Encoding headers.
                if (key.equals("Accept-Encoding", ignoreCase = true)) continue
                // The first value replaces any existing value for the key and later values are
                // appended, so a header with values [a, b] is sent with both.
                values.forEachIndexed { i, v ->
                    if (i == 0) conn.setRequestProperty(key, v) else conn.addRequestProperty(key, v)
                }
            }
            val body = request.dataToSend()
            if (body != null) {
                conn.doOutput = true
                // Sends Content-Length as the body size and streams the bytes rather than
                // buffering them first.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }

            val code = conn.responseCode
            if (code == 429) throw ReCaptchaException("reCaptcha Challenge requested", request.url())

            // For status 400 and above the body comes from errorStream, which can be null; a
            // missing stream yields an empty string.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

            val headers = HashMap<String, List<String>>()
            // The status line appears under a null key and is skipped; names are lowercased with a
            // fixed locale so lookups don't depend on the server's casing.
            conn.headerFields.forEach { (k, v) -> if (k != null) headers[k.lowercase(Locale.US)] = v }

            // After redirects are followed, conn.url is the final address, so the Response reports
            // where the content actually came from.
            return Response(code, conn.responseMessage ?: "", headers, text, conn.url.toString())
        } finally {
            conn.disconnect()
        }
    }
}
