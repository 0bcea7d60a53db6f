/* Stands in for NewPipe Extractor's Downloader, Request and Response: the HTTP seam the app fills. */
package org.schabi.newpipe.extractor.downloader

import java.io.IOException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

abstract class Downloader {
    @Throws(IOException::class, ReCaptchaException::class)
    abstract fun execute(request: Request): Response
}

class Request(
    private val method: String,
    private val address: String,
    private val headerMap: Map<String, List<String>>,
    private val data: ByteArray?,
) {
    fun httpMethod() = method
    fun url() = address
    fun headers() = headerMap
    fun dataToSend() = data
}

/**
 * The headers and latest URL are dropped, while NewPipe's Response keeps them and offers them
 * through responseHeaders and latestUrl.
 */
class Response(
    private val code: Int,
    private val message: String,
    headers: Map<String, List<String>>?,
    private val body: String?,
    latest: String?,
) {
    fun responseCode() = code
    fun responseMessage() = message
    fun responseBody() = body ?: ""
}
