/*
 * Receives Flutter method-channel calls, reads their arguments on the calling thread, then runs
 * the matching extractor call on a background pool and posts the value or error back to the main
 * looper. Every command shares one two-thread worker pool except "info", which runs on its own
 * two-thread pool, so info requests never wait behind queued browse work. register must be called
 * with a messenger before any call can arrive.
 */
package com.syviria.app.newpipe

import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/**
 * Platform-channel bridge to NewPipeExtractor.
 *
 * Channel: "save4k/youtube".
 */
object NewPipeChannel : MethodChannel.MethodCallHandler {

    private const val CONTENT = "content"
    private const val NAME = "save4k/youtube"
    private const val READER = "reader"
    private const val TAG = "Save4kYoutube"

    /**
     * Flutter results are delivered on the platform main thread, so every success or error is
     * posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared by every command except "info"; at most two run at once and the rest queue in
     * submission order.
     */
    private val worker = Executors.newFixedThreadPool(2)
    // Pool used for "info" requests.
    private val reads = Executors.newFixedThreadPool(2)

    fun register(messenger: BinaryMessenger) {
        val channel = MethodChannel(messenger, NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "search" -> {
                val query = call.argument<String>("query")!!
                // A missing page defaults to 0 and a missing size to 20.
                val page = call.argument<Int>("page") ?: 0
                val size = call.argument<Int>("size") ?: 20
                reply(result) { NewPipeYoutube.search(query, page, size) }
            }
            "details" -> {
                val id = call.argument<String>("id")!!
                reply(result) { YoutubeDetails.json(id) }
            }
            "feed" -> {
                val urlStr = call.argument<String>("url")!!
                reply(result) { YoutubeBrowse.feed(urlStr) }
            }
            "kiosks" -> reply(result) { YoutubeBrowse.kiosks() }
            "kiosk" -> {
                val id = call.argument<String>("id")!!
                reply(result) { YoutubeBrowse.kiosk(id) }
            }
            "channel" -> {
                val urlStr = call.argument<String>("url")!!
                reply(result) { YoutubeBrowse.channel(urlStr) }
            }
            "more" -> {
                val key = call.argument<String>("key")!!
                reply(result) { YoutubeBrowse.more(key) }
            }
            "info" -> {
                val url = call.argument<String>("url")!!
                reply(result, exec = reads) { NewPipeYoutube.info(url) }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs on a pool thread and catches any Throwable, including Errors, so every call posts
     * exactly one reply: either success or error.
     */
    private fun computeAndReply(producer: Producer, result: MethodChannel.Result) {
        try {
            val value = producer()
            main.post { sendSuccess(result, value) }
        } catch (t: Throwable) {
            // The error code tells the Dart side which kind of failure it is: NotAFile or
            // ContentNotAvailableException map to "content", and anything else maps to "reader".
            val kind = if (t is NotAFile || t is ContentNotAvailableException) CONTENT else READER
            Log.w(TAG, "newpipe read failed ($kind): $t", t)
            main.post {
                // When the exception has no message, its simple class name is used instead; a bare
                // NullPointerException, for example, gives "NullPointerException".
                result.error(kind, t.message ?: t.javaClass.simpleName, null)
            }
        }
    }

    /** Delivers a value to Dart; runs on the main looper. */
    @JvmStatic
    fun sendSuccess(result: MethodChannel.Result, value: Any?) {
        result.success(value)
    }

    /**
     * exec defaults to the shared worker pool; only "info" passes reads.
     */
    private fun reply(result: MethodChannel.Result, exec: Executor = worker, producer: Producer) {
        exec.execute { computeAndReply(producer, result) }
    }
}

/**
 * Returns Any? so each command can hand back whatever value its extractor call builds, and null
 * passes through to success unchanged.
 */
private typealias Producer = () -> Any?
