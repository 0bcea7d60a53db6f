/*
 * Fetches a stream's sound, and for video also its picture, into a parts folder with ranged HTTP
 * requests, then joins them into one file with the bundled ffmpeg. run reads the stream, picks the
 * sources and hands them to fetch, which splits each source into CHUNK ranges run on a pool of
 * WORKERS threads. The workers share a byte counter, a failure flag and the Source addresses,
 * which refreshAddress replaces under a lock when the server refuses them. fetchSay turns the
 * counter into throttled progress. Any decline or failure ends in onGiveUp with a short code and a
 * null result, while a cancellation always surfaces as YtdlpCanceled.
 */
package com.syviria.app.newpipe

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.syviria.app.OutputLineHandler
import com.syviria.app.ProcessDrainTask
import com.syviria.app.Ytdlp
import com.syviria.app.YtdlpCanceled
import com.syviria.app.endedWithin
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Downloads a YouTube video through NewPipe: the chosen streams are fetched in ranged pieces by
 * parallel workers, then ffmpeg puts them together without re-encoding. When the download is
 * declined or fails, onGiveUp gets a reason and yt-dlp takes over.
 */
object NewPipeDownload {

    private const val TAG = "Save4kYoutube"

    /** Parallel readers. */
    private const val WORKERS = 3

    /** Bytes asked for in one range request. */
    private const val CHUNK = 4L * 1024 * 1024

    /** Tries for one piece before the download gives up. */
    private const val TRIES = 10

    /** Fresh reads of the stream addresses allowed in one run. */
    private const val MAX_READS = 15

    /** Keeps ffmpeg's output for the log, up to about 4000 characters. */
    @JvmStatic
    fun appendInfoLine(sb: StringBuilder, line: String): Any {
        // The length is checked before appending, so the last kept line may push the text somewhat
        // past 4000 characters; later lines are dropped.
        if (sb.length < 4000) sb.appendLine(line)
        return sb
    }

    /** Thread body of the ffmpeg step: drains its output into [out] for the log. */
    @JvmStatic
    fun drainOutput(process: Process, out: StringBuilder) {
        val append = OutputLineHandler(out, 3)
        runCatching { process.inputStream.bufferedReader().forEachLine { append.invoke(it) } }
    }

    /** One of the files that ffmpeg gathers into the final one. */
    class Source(
        val itag: Int,
        val audio: Boolean,
        @Volatile var url: String,
        val length: Long,
        val file: File,
    )

    /** The audio stream with the highest bitrate, preferring original (or untyped) tracks and, when asked, mp4a. */
    private fun bestAudio(info: StreamInfo, preferMp4a: Boolean): AudioStream? {
        /**
         * If solo filtering leaves nothing, ifEmpty falls back to every audio stream that passed
         * this filter, so a result is null only when this list is empty.
         */
        val audios = info.audioStreams.filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
        val solo = audios.filter { it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL }
            .filter { it.itagItem?.isDrc != true }
            .ifEmpty { audios }
        val pool = if (preferMp4a && solo.any { it.codec?.contains("mp4a") == true }) {
            solo.filter { it.codec?.contains("mp4a") == true }
        } else solo
        /**
         * averageBitrate is the rating when positive, else bitrate / 1000; for example a track with
         * averageBitrate 0 and bitrate 160000 ranks as 160.
         */
        return pool.maxByOrNull { if (it.averageBitrate > 0) it.averageBitrate else it.bitrate / 1000 }
    }

    /** The video-only stream of the highest resolution up to maxHeight (else the lowest one), best codec first. */
    private fun pickVideo(info: StreamInfo, maxHeight: Int): VideoStream? {
        val videos = info.videoOnlyStreams.filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && res(it) > 0 }
        if (videos.isEmpty()) return null
        // Example: with resolutions 360, 720 and 1440 and maxHeight 1080, wanted is 720; with
        // maxHeight 240 nothing qualifies, so the lowest, 360, is taken.
        val wanted = videos.map(::res).filter { it <= maxHeight }.maxOrNull()
            ?: videos.minOf(::res)   // nothing at or below the wanted height: take the lowest
        // Same resolution: the better-ranked codec wins, then the higher fps and bitrate.
        return videos.filter { res(it) == wanted }
            .sortedWith(compareBy<VideoStream> { codecRank(it.codec) }.thenByDescending { it.fps }.thenByDescending { it.bitrate })
            .first()
    }

    /** The shorter side of the picture, or the height when the width is unknown. */
    private fun res(v: VideoStream): Int {
        // Example: 1920x1080 gives 1080 and a portrait 1080x1920 also gives 1080, so portrait
        // videos are judged by the same number as landscape ones.
        val w = v.width; val h = v.height
        return if (w > 0 && h > 0) minOf(w, h) else h
    }

    /** Lower is preferred; unknown codecs come last. */
    internal fun codecRank(codec: String?): Int = when {
        codec == null -> 9
        codec.contains("avc1") -> 0
        // The vp09.02 test must come before the plain vp09 test, since "vp09.02..." also contains
        // "vp09" and would otherwise rank 1.
        codec.contains("vp09.02") || codec.contains("vp9.2") -> 3
        codec.contains("vp09") || codec.contains("vp9") -> 1
        codec.contains("av01") -> 2
        else -> 9
    }

    /**
     * Only code reaches onGiveUp; why goes only to the log. Returning null lets callers write
     * "return declined(...)".
     */
    private fun declined(onGiveUp: (String) -> Unit, code: String, why: String): File? {
        Log.d(TAG, "newpipe download declined ($why); yt-dlp takes over")
        onGiveUp(code)
        return null
    }

    /**
     * The title as a file name: control characters become spaces, reserved characters become
     * look-alikes, trailing dots go, at most 80 UTF-8 bytes, then the id in brackets.
     */
    private fun fileBase(title: String?, id: String): String {
        // Bytes are counted after the look-alike swap, and those look-alikes take three UTF-8
        // bytes each, so reserved characters shorten the kept title. If dropping characters leaves
        // a lone high surrogate at the end, it is dropped too, so no half pair remains.
        val safe = (title ?: "").replace(Regex("[\\u0000-\\u001f]"), " ")
            .map { when (it) { '/' -> '⧸'; '\\' -> '⧹'; ':' -> '：'; '*' -> '＊'; '?' -> '？'; '"' -> '＂'; '<' -> '＜'; '>' -> '＞'; '|' -> '｜'; else -> it } }
            .joinToString("").trim().trimEnd('.')
            .let { var s = it; while (s.toByteArray(Charsets.UTF_8).size > 80) s = s.dropLast(1); if (s.lastOrNull()?.isHighSurrogate() == true) s = s.dropLast(1); s }
        // A blank or missing title gives just the bracketed id.
        return if (safe.isBlank()) "[$id]" else "${safe.trim()} [$id]"
    }

    /** "error_" plus the exception's class name, letters and digits only, at most 34 of them. */
    internal fun giveUpCode(e: Throwable): String =
        "error_" + e.javaClass.simpleName.filter { it.isLetterOrDigit() }.ifEmpty { "unknown" }.take(34)

    /**
     * Returns the finished file, or null when the download is declined or fails; onGiveUp then
     * gets the reason. A cancellation throws YtdlpCanceled. The parts folder is removed in every case.
     */
    fun run(
        context: Context,
        hint: Map<*, *>,
        outDir: File,
        isCancelled: () -> Boolean,
        onGiveUp: (String) -> Unit,
        onProgress: (Double, Long, Boolean) -> Unit,
    ): File? {
        // A hint without url or kind returns null without calling onGiveUp, unlike every other
        // null return.
        val url = hint["url"] as? String ?: return null
        val kind = hint["kind"] as? String ?: return null
        if (isCancelled()) throw YtdlpCanceled()
        // Only used for video; a missing height means 1080.
        val height = (hint["height"] as? Number)?.toInt() ?: 1080

        // The parts folder sits in outDir, and the finished file goes to outDir itself, so
        // deleting the folder in finally never removes the result.
        val workDir = File(outDir, "np-parts").apply { mkdirs() }
        val startedAt = SystemClock.elapsedRealtime()
        Log.d(TAG, "newpipe download starts: $kind ${if (kind == "video") "${height}p" else ""}")
        try {
            val info = NewPipeYoutube.stream(url)
            // Any stream type other than VIDEO_STREAM is declined with the code stream_type; the
            // log text is the type's name.
            if (info.streamType != StreamType.VIDEO_STREAM) return declined(onGiveUp, "stream_type", info.streamType.name)
            // mp3 is re-encoded below, so any audio codec serves; m4a and video copy the track as
            // is, so mp4a is preferred there.
            val audio = bestAudio(info, preferMp4a = kind != "mp3") ?: return declined(onGiveUp, "no_audio", "no sound to fetch among ${info.audioStreams.size}")
            val video = if (kind == "video") pickVideo(info, height)
                ?: return declined(onGiveUp, "no_video", "no picture to fetch among ${info.videoOnlyStreams.size}") else null

            val sources = ArrayList<Source>()
            // Audio always sits at index 0 and video at index 1; the ffmpeg arguments below rely
            // on that order.
            sources.add(Source(audio.itag, audio = true, url = audio.content, length = audio.itagItem?.contentLength ?: -1L, File(workDir, "audio")))
            if (video != null) sources.add(Source(video.itag, audio = false, url = video.content, length = video.itagItem?.contentLength ?: -1L, File(workDir, "video")))
            // fetch preallocates each file and splits it by length, so a source of unknown or zero
            // size is declined before any request. This also keeps total above zero for the
            // percentage in fetchSay.
            sources.firstOrNull { it.length <= 0 }?.let { return declined(onGiveUp, "no_size", "itag ${it.itag} gives no size") }

            // Returns only when every range is complete; any failure or cancellation arrives here
            // as an exception.
            fetch(url, sources, isCancelled, onProgress)
            // fetchSay stops at 99.9, so this is the only report of 100 and the only one with the
            // third argument true.
            onProgress(100.0, -1, true)

            val ext = when (kind) { "mp3" -> "mp3"; "m4a" -> "m4a"; else -> "mp4" }
            val file = File(outDir, "${fileBase(info.name, info.id)}.$ext")
            val meta = listOf("-metadata", "title=${info.name}", "-metadata", "artist=${info.uploaderName ?: ""}")
            // mp3 is encoded with libmp3lame at the best quality setting, while m4a and video copy
            // their streams. For video, input 0 is the picture and input 1 the sound, so the maps
            // take the first video track of the one and the first audio track of the other.
            val args = when (kind) {
                "mp3" -> listOf("-i", sources[0].file.path, "-vn", "-c:a", "libmp3lame", "-q:a", "0") + meta
                "m4a" -> listOf("-i", sources[0].file.path, "-vn", "-c", "copy", "-movflags", "+faststart") + meta
                else -> listOf("-i", sources[1].file.path, "-i", sources[0].file.path,
                    "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", "-movflags", "+faststart")
            }
            // -c copy: no re-encoding; +faststart puts the index at the front of the file.
            if (!ffmpeg(context, listOf("-y", "-loglevel", "error") + args + file.path, isCancelled)) {
                // A partial output would otherwise remain in outDir.
                file.delete()
                // ffmpeg also returns false when stopped by a cancellation, so that case is
                // reported as a cancellation rather than a failure.
                if (isCancelled()) throw YtdlpCanceled()
                onGiveUp("ffmpeg")
                return null
            }
            val took = SystemClock.elapsedRealtime() - startedAt
            Log.d(TAG, "newpipe download done in $took ms: $kind ${video?.let { "${it.resolution} ${it.codec} " } ?: ""}${file.length()} bytes")
            return file
        } catch (e: YtdlpCanceled) {
            // Caught first so the Throwable branch below never turns a cancellation into a
            // give-up.
            throw e
        } catch (e: Throwable) {
            // Workers stopped by a cancellation may fail with other exceptions, such as "another
            // piece failed", so the flag is checked again before treating the error as a failure.
            if (isCancelled()) throw YtdlpCanceled()
            Log.w(TAG, "newpipe download gave up after ${SystemClock.elapsedRealtime() - startedAt} ms ($e); yt-dlp takes over", e)
            onGiveUp(giveUpCode(e))
            return null
        } finally {
            workDir.deleteRecursively()
        }
    }

    /**
     * Fetches every source in CHUNK-sized ranges on WORKERS threads. A failed range is tried again
     * alone; refused addresses are read afresh; one piece giving up stops all the others.
     */
    private fun fetch(
        id: String, sources: List<Source>, isCanceled: () -> Boolean, onProgress: (Double, Long, Boolean) -> Unit,
        failAfterFetchedBytes: Long? = null,
    ) {
        // Every length is known to be above zero, so total is positive.
        val total = sources.sumOf { it.length }
        val fetched = AtomicLong(0)
        val reads = AtomicLong(0)
        val fail = AtomicBoolean(false)   // set by the first piece that gives up, so the others stop too
        val startedAt = SystemClock.elapsedRealtime()
        // lastSayAt starts at 0 while elapsedRealtime is far larger, so the first progress report
        // is never held back.
        val lastSayAt = LongRef()
        val readersInUse = Any()
        val sayingInUse = Any()
        val pool = Executors.newFixedThreadPool(WORKERS)
        try {
            val jobs = ArrayList<Callable<Unit>>()
            for (source in sources) {
                RandomAccessFile(source.file, "rw").use { it.setLength(source.length) }   // full size up front, so each piece writes in place
                var from = 0L
                while (from < source.length) {
                    // Example: a 10 MiB source (10485760 bytes) gives ranges 0–4194303,
                    // 4194304–8388607 and 8388608–10485759; to is inclusive, as the range
                    // parameter expects.
                    val to = min(source.length, from + CHUNK) - 1
                    val start = from
                    jobs.add(Callable {
                        try {
                            var tries = 0
                            while (!isCanceled()) {
                                if (fail.get()) throw IOException("another piece failed")
                                // The address is read before the request, so refreshAddress can
                                // tell whether it has already been replaced since.
                                val readFrom = source.url
                                var piece = 0L
                                try {
                                    val link = FirebasePerfUrlConnection.instrument(URL("$readFrom&range=$start-$to").openConnection()) as HttpURLConnection
                                    link.connectTimeout = 10_000
                                    link.readTimeout = 20_000
                                    try {
                                        when (val code = link.responseCode) {
                                            HttpURLConnection.HTTP_FORBIDDEN,   // address refused or expired: read fresh ones and try again
                                            HttpURLConnection.HTTP_NOT_FOUND,
                                            HttpURLConnection.HTTP_GONE -> {
                                                refreshAddress(readersInUse, reads, id, sources, readFrom, source)
                                                // A refused address does not count as a try; the
                                                // refresh limit in refreshAddress bounds this loop
                                                // instead. The finally block still disconnects
                                                // before the next round.
                                                continue
                                            }
                                            else -> if (code >= 400) throw IOException("HTTP $code")
                                        }
                                        RandomAccessFile(source.file, "rw").use { out ->
                                            out.seek(start)
                                            link.inputStream.use { stream ->
                                                val buf = ByteArray(128 * 1024)
                                                while (true) {
                                                    if (isCanceled()) throw YtdlpCanceled()
                                                    if (fail.get()) throw IOException("another piece failed")
                                                    val n = stream.read(buf)
                                                    if (n < 0) break
                                                    out.write(buf, 0, n)
                                                    piece += n
                                                    val done = fetched.addAndGet(n.toLong())
                                                    // When failAfterFetchedBytes is given, the whole
                                                    // fetch fails once the shared count passes it; run
                                                    // never passes it.
                                                    if (failAfterFetchedBytes != null && done > failAfterFetchedBytes)
                                                        error("test: fetch broken on purpose after $failAfterFetchedBytes bytes")
                                                    fetchSay(sayingInUse, fetched, startedAt, total, onProgress, lastSayAt)
                                                }
                                            }
                                        }
                                        val expected = to - start + 1
                                        // A stream that ends early is treated like any other IO
                                        // failure and the whole range is fetched again from start.
                                        if (piece != expected) throw IOException("short read: $piece of $expected bytes")
                                        return@Callable
                                    } finally {
                                        link.disconnect()
                                    }
                                } catch (e: IOException) {
                                    // A retry rewrites the range from its start, so its bytes are
                                    // taken off the shared count to keep the progress exact.
                                    fetched.addAndGet(-piece)   // the bytes of the failed try are counted again on the next one
                                    if (++tries >= TRIES) throw e
                                    // Waits are 1 s, 2 s, 3 s, 4 s, then 5 s for every later try.
                                    // They are slept in 250 ms steps so a cancellation or another
                                    // piece's failure ends the wait early.
                                    var wait = min(5000L, 1000L * tries)
                                    while (wait > 0 && !isCanceled() && !fail.get()) {
                                        Thread.sleep(250)
                                        wait -= 250
                                    }
                                }
                            }
                            // Reached only when isCanceled turns true between tries.
                            throw YtdlpCanceled()
                        } catch (e: Throwable) {
                            // Any exception, including a cancellation or a refresh that passed
                            // MAX_READS, raises the flag, so the other workers stop at their next
                            // read or wait.
                            fail.set(true)
                            throw e
                        }
                    })
                    from = to + 1
                }
            }
            // invokeAll waits for every job. The futures are then checked in order and the first
            // failure's cause is rethrown, so the caller sees the original exception and not the
            // ExecutionException wrapper.
            for (f in pool.invokeAll(jobs)) try { f.get() } catch (e: ExecutionException) { throw e.cause ?: e }
            Log.d(TAG, "newpipe fetched $total bytes in ${SystemClock.elapsedRealtime() - startedAt} ms, ${reads.get()} re-reads")
        } finally {
            // Runs even on success, so no pool thread stays alive.
            pool.shutdownNow()
        }
    }

    /**
     * Reads the stream again for fresh addresses. Only the first worker that meets a stale
     * address does it; the others find it already replaced.
     */
    private fun refreshAddress(lock: Any, reads: AtomicLong, id: String, sources: List<Source>, stale: String, source: Source) {
        synchronized(lock) {
            // Comparing against the address the caller used, not just reading the current one,
            // makes workers that hit the same expiry share one refresh.
            if (source.url != stale) return   // another worker has refreshed it already
            if (reads.incrementAndGet() > MAX_READS)
                // This IOException is caught by the calling worker and counts as a failed try.
                // Later tries hit the limit again, so the range gives up after TRIES.
                throw IOException("YouTube refused the addresses $MAX_READS times")
            // id is the page address run passed to fetch.
            val fresh = NewPipeYoutube.stream(id)
            for (s in sources) {
                // the same itag with the same size
                val u = (if (s.audio) fresh.audioStreams.firstOrNull { it.itag == s.itag && it.itagItem?.contentLength == s.length }?.content
                        else fresh.videoOnlyStreams.firstOrNull { it.itag == s.itag && it.itagItem?.contentLength == s.length }?.content)
                    ?: throw IOException("stream ${s.itag} is gone from a fresh read")
                // A match needs the same itag and the same size, so the preallocated file and the
                // ranges already split for it stay valid. Every source is updated together.
                s.url = u
            }
            Log.d(TAG, "newpipe addresses refreshed (${reads.get()})")
        }
    }

    /**
     * Reports progress at most every 250 ms, below 100 %, with the remaining time estimated from
     * the average speed so far (-1 while unknown).
     */
    private fun fetchSay(
        lock: Any, fetched: AtomicLong, startedAt: Long, total: Long,
        onProgress: (Double, Long, Boolean) -> Unit, lastSayAt: LongRef,
    ) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // Only the timestamp check is locked, so at most one worker reports per 250 ms.
            // onProgress itself runs outside the lock on whichever worker thread got through.
            if (now - lastSayAt.value < 250) return
            lastSayAt.value = now
        }
        val done = fetched.get()
        val elapsed = (now - startedAt) / 1000.0
        // Remaining time is in seconds. Example: 20 MB done after 4 s gives 5 MB/s; with 50 MB in
        // total, (50 − 20) / 5 = 6 s remain.
        val remaining = if (done > 0 && elapsed > 0.5) ((total - done) / (done / elapsed)).toLong() else -1L
        // Capped below 100 because retries can lower the count again, and run reports 100 only
        // after fetch returns.
        onProgress(min(99.9, done * 100.0 / total), remaining, false)
    }

    /** Time of the last progress report, shared by the workers. */
    private class LongRef(var value: Long = 0L)

    /**
     * Runs the bundled ffmpeg with the given arguments. False when it exits with an error or when
     * it is stopped by a cancellation.
     */
    private fun ffmpeg(context: Context, args: List<String>, isCanceled: () -> Boolean): Boolean {
        /**
         * The executable ships as a native library, so it is found in the app's native library
         * folder.
         */
        val exe = File(context.applicationInfo.nativeLibraryDir, "libffmpeg.so")
        val process = ProcessBuilder(listOf(exe.path) + args)
            .redirectErrorStream(true)
            .apply { environment()["LD_LIBRARY_PATH"] = Ytdlp.ffmpegLibs }
            .start()
        val out = StringBuilder()
        // Drains the output so the process never blocks on a full pipe, and keeps it for the log.
        val drain = Thread(ProcessDrainTask(process, out, 3)).also { it.isDaemon = true; it.start() }
        /**
         * Polls every 300 ms, so a cancellation stops ffmpeg within about that time.
         */
        while (!process.endedWithin(300L)) {
            if (isCanceled()) { process.destroy(); return false }
        }
        /**
         * The collected output goes to the log only on a failing exit, once the drain has read
         * ffmpeg's last lines.
         */
        drain.join(2000L)
        if (process.exitValue() != 0) Log.w(TAG, "ffmpeg exited ${process.exitValue()}: $out")
        return process.exitValue() == 0
    }
}
