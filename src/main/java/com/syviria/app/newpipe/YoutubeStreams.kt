/*
 * Caches NewPipe extractions of YouTube watch pages per video id and finds stream addresses inside
 * them. info returns a cached read younger than thirty seconds without locking. Otherwise read
 * takes a per-id lock, checks the cache again and extracts only if still needed, so callers queued
 * on the same lock reuse the first caller's result. refresh forces a new extraction while the
 * cached read still lists an address the caller found refused. Every store trims the cache to the
 * eight newest reads, and known ignores age.
 */
package com.syviria.app.newpipe

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.Stream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Reads YouTube videos through NewPipe and keeps the recent reads, so that several callers
 * asking for the same video share one extraction.
 */
object YoutubeStreams {

    /**
     * at is the elapsed-realtime clock taken when the extraction finished; it is the base for both
     * freshness and trim order.
     */
    class Read(val info: StreamInfo, val at: Long)

    private val reads = ConcurrentHashMap<String, Read>()
    private val locks = ConcurrentHashMap<String, Any>()

    /** How long a read is reused before the video is read again. */
    private const val FRESH_MS = 30_000L

    /** The last read of [id], however old; null if the video was never read. */
    fun known(id: String): StreamInfo? = reads[id]?.info

    /**
     * Reads the video unless a read younger than [FRESH_MS] exists that does not hold the
     * [refused] address, then trims the cache.
     */
    private fun read(id: String, refused: String?): StreamInfo {
        // One lock per video, so concurrent reads of the same video share one extraction.
        val lock = locks.getOrPut(id) { Any() }
        synchronized(lock) {
            val cached = reads[id]
            val now = SystemClock.elapsedRealtime()
            // This is the recheck under the lock: a caller that waited while another extracted
            // finds that result here, and a refresh reuses it only when it no longer lists the
            // refused address.
            if (cached != null &&
                    (refused == null || !holds(cached.info, refused)) &&
                    now - cached.at < FRESH_MS) return cached.info
            val start = SystemClock.elapsedRealtime()
            val fresh = NewPipeYoutube.stream(watchUrl(id))
            reads[id] = Read(fresh, SystemClock.elapsedRealtime())
            trim()
            Log.d(TAG, "read $id in ${SystemClock.elapsedRealtime() - start} ms" +
                    if (refused != null) " (an address was refused)" else "")
            return fresh
        }
    }

    private fun holds(info: StreamInfo, url: String) = all(info).any { it.content == url }

    /** A read of [id] younger than [FRESH_MS], or a new one. */
    fun info(id: String): StreamInfo {
        val cached = reads[id]
        if (cached != null && SystemClock.elapsedRealtime() - cached.at < FRESH_MS) return cached.info
        return read(id, null)
    }

    /** Reads [id] again when the kept read is stale or still offers the [refused] address. */
    fun refresh(id: String, refused: String): StreamInfo = read(id, refused)

    /** Keeps the eight most recent reads. */
    private fun trim() {
        if (reads.size <= 8) return
        // Sorted oldest first by read time, so with ten reads the two oldest are removed.
        reads.entries.sortedBy { it.value.at }
            .take(reads.size - 8)
            .forEach { reads.remove(it.key) }
    }

    fun all(info: StreamInfo): List<Stream> = info.videoOnlyStreams + info.videoStreams + info.audioStreams

    /**
     * The address of the stream with [itag]; when [start] is positive, the stream's itag item
     * must also report it as its content length.
     */
    fun address(info: StreamInfo, itag: Int, start: Long): String? =
        all(info).firstOrNull {
            // A start of zero or less skips the length check; a missing itag item reads as -1,
            // which never equals a positive start.
            itagOf(it) == itag && it.isUrl && (start <= 0 || (it.itagItem?.contentLength ?: -1L) == start)
        }?.content

    fun itagOf(s: Stream): Int = when (s) {
        is VideoStream -> s.itag
        is AudioStream -> s.itag
        else -> -1
    }

    /** The watch page a video is read from. */
    fun watchUrl(id: String) = "https://www.youtube.com/watch?v=$id"

    private const val TAG = "Save4kStream"
}
