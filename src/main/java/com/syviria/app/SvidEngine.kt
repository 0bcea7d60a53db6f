/*
 * The downloader behind "svid/engine" and "svid/engine/events", one per app. Short jobs (prepare,
 * update, info, discard) run on a side pool and answer on the main thread; downloads are queued on
 * one worker, each in its own temp folder under the cache, and report progress to every listener.
 * YouTube links go through NewPipe first and yt-dlp takes over when it gives up; other links go
 * through yt-dlp, with ffmpeg for the audio kinds. While downloads are queued or running,
 * DownloadService keeps the app alive, as ServiceGate decides.
 */
package com.syviria.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.syviria.app.newpipe.NewPipeDownload
import com.syviria.app.newpipe.NewPipeYoutube
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class SvidEngine private constructor(val context: Context) : MethodChannel.MethodCallHandler {

    private val main = Handler(Looper.getMainLooper())
    private val side = Executors.newCachedThreadPool()
    private val worker = Executors.newSingleThreadExecutor()
    private val listeners = ConcurrentHashMap.newKeySet<Listener>()
    private val cacheDir by lazy(EngineSupplier(this, 0))

    /** Downloads queued or running, by id. */
    private val jobs = ConcurrentHashMap<String, Job>()
    internal val gate = ServiceGate()

    /** Filled by the warm-up thread: null once NewPipe is ready, else what failed. */
    private val warmUp = Ref.ObjectRef<Throwable?>()

    private class Job(val id: String, val result: MethodChannel.Result) {
        /** 0 queued, 1 running, 2 cancelled. */
        val state = AtomicInteger(0)
        @Volatile var progress = 0.0
    }

    init {
        Ytdlp.setup(context)
    }

    /** Readies NewPipe on its own thread while the activity starts. */
    fun warmEarly() {
        Thread { runReader(this, warmUp) }.start()
    }

    /** The activity is really gone (not a configuration change). */
    fun windowGone() {
        mark("window gone, ${jobs.size} downloads")
        syncService()
    }

    /** The app is in front again: the service may start again after a timeout. */
    fun appInFront() {
        gate.appInFront()
        syncService()
    }

    fun listener(): Listener = Listener()

    /** One event stream on "svid/engine/events"; every progress event goes to each open one. */
    inner class Listener : EventChannel.StreamHandler {
        @Volatile var sink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            sink = events
            listeners.add(this)
        }

        override fun onCancel(arguments: Any?) = close()

        fun close() {
            listeners.remove(this)
            sink = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepare" -> offMain(result, EngineSupplier(this, 1))
            "update" -> offMain(result, EngineSupplier(this, 2))
            "info" -> offMain(result, EngineBinderSupplier(this, call))
            "discard" -> offMain(result, EngineBinderSupplier(call, this))
            "download" -> download(call, result)
            "cancel" -> result.success(cancel(call.argument<String>("id")!!))
            else -> result.notImplemented()
        }
    }

    /** Runs block on the side pool; its value or error reaches Dart on the main thread. */
    private fun offMain(result: MethodChannel.Result, block: () -> Any?) {
        side.execute {
            val out = try {
                block()
            } catch (e: Throwable) {
                main.post(EngineErrorTask(result, e, if (e is FfmpegFailed) 0 else 1))
                return@execute
            }
            main.post(DispatchTask(result, out, 3))
        }
    }

    private fun download(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")!!
        val url = call.argument<String>("url")!!
        val kind = call.argument<String>("kind") ?: "video"
        val height = call.argument<Number>("height")?.toInt() ?: 1080
        val dir = File(call.argument<String>("dir")!!)
        if (kind !in KINDS) return result.error("kind", "unknown kind $kind", null)
        if (jobs.containsKey(id)) return result.error("busy", "download $id is already queued", null)
        val job = Job(id, result)
        jobs[id] = job
        enqueueTask(this, FutureTask {
            // A job cancelled while queued has already been answered.
            if (!job.state.compareAndSet(0, 1)) return@FutureTask
            try {
                val file = fetch(job, url, kind, height, dir)
                main.post { sendMapSuccess(result, mapOf("id" to id, "path" to file.path)) }
            } catch (e: Throwable) {
                if (e !is YtdlpCanceled) Log.w(TAG, "download $id failed", e)
                main.post(EngineErrorTask(result, e, if (e is FfmpegFailed) 0 else 1))
            } finally {
                jobs.remove(id, job)
                main.post { syncService() }
            }
        })
    }

    /** Downloads into the job's temp folder, then moves the finished file into dir. */
    private fun fetch(job: Job, url: String, kind: String, height: Int, dir: File): File {
        val tmp = tempDir(job.id).apply { mkdirs() }
        val cancelled = { job.state.get() == 2 }
        val got = (if (isYoutube(url)) fetchNewPipe(job, url, kind, height, tmp, cancelled) else null)
            ?: fetchYtdlp(job, url, kind, height, tmp, cancelled)
        dir.mkdirs()
        val dest = File(dir, got.name)
        if (!got.renameTo(dest)) { got.copyTo(dest, overwrite = true); got.delete() }
        tmp.deleteRecursively()
        return dest
    }

    /** NewPipe's download, or null when it gives up and yt-dlp takes over. */
    private fun fetchNewPipe(job: Job, url: String, kind: String, height: Int, tmp: File, cancelled: () -> Boolean): File? {
        val hint = mapOf("url" to url, "kind" to kind, "height" to height)
        return NewPipeDownload.run(context, hint, tmp, cancelled,
            { mark("download ${job.id}: newpipe gave up ($it), yt-dlp takes over") },
            { percent, eta, _ -> progress(job, percent, eta, "newpipe") })
    }

    /** yt-dlp fetches (and joins video); ffmpeg turns other sound into the asked audio kind. */
    private fun fetchYtdlp(job: Job, url: String, kind: String, height: Int, tmp: File, cancelled: () -> Boolean): File {
        val request = YtdlpRequest(url)
            .addOption("--newline").addOption("--progress").addOption("--no-simulate")
            .addOption("--progress-template", "download:${Ytdlp.PROGRESS}%(progress.downloaded_bytes)s " +
                "%(progress.total_bytes)s %(progress.total_bytes_estimate)s %(progress.eta)s")
            .addOption("--print", "after_move:${Ytdlp.FILE}%(filepath)s")
            .addOption("--ffmpeg-location", Ytdlp.ffmpeg.path)
            .addOption("-P", tmp.path)
            .addOption("-o", "%(title).80B [%(id)s].%(ext)s")
        when (kind) {
            "video" -> request.addOption("-f", "bv*[height<=?$height]+ba/b[height<=?$height]/bv*+ba/b")
                .addOption("--merge-output-format", "mp4")
            "m4a" -> request.addOption("-f", "ba[ext=m4a]/ba/b")
            else -> request.addOption("-f", "ba/b")
        }
        val response = Ytdlp.run(request, ytdlpCache, cancelled) { line ->
            // downloaded, total, estimated total and eta; "NA" where yt-dlp has none.
            val f = line.split(' ').map { it.toDoubleOrNull() }
            val total = f.getOrNull(1) ?: f.getOrNull(2)
            val done = f.getOrNull(0)
            if (done != null && total != null && total > 0) {
                progress(job, minOf(100.0, done * 100 / total), f.getOrNull(3)?.toLong() ?: -1, "yt-dlp")
            }
        }
        if (response.exitCode != 0) {
            if (response.err.contains("Postprocessing")) {
                throw FfmpegFailed(YtdlpFailed(response).message ?: "ffmpeg")
            }
            throw YtdlpFailed(response)
        }
        val got = response.out.lines().lastOrNull { it.startsWith(Ytdlp.FILE) }
            ?.let { File(it.removePrefix(Ytdlp.FILE)) }
            ?: throw YtdlpFailed(YtdlpResponse(response.exitCode, response.out, "ERROR: yt-dlp named no file"))
        if (kind == "video" || got.extension == kind) return got
        // The sound as the kind asked: mp3 encoded at the best quality setting, m4a as AAC.
        val out = File(tmp, got.nameWithoutExtension + ".$kind")
        val codec = if (kind == "mp3") listOf("-c:a", "libmp3lame", "-q:a", "0") else listOf("-c:a", "aac", "-b:a", "192k")
        Ytdlp.mux(listOf("-i", got.path, "-vn") + codec + out.path, cancelled)
        got.delete()
        return out
    }

    /** A progress event to every listener, and the figure for the service's notification. */
    private fun progress(job: Job, percent: Double, eta: Long, reader: String) {
        job.progress = percent
        val event = mapOf("id" to job.id, "progress" to percent, "eta" to eta, "reader" to reader)
        main.post {
            notifySinks(this, event)
            syncService()
        }
    }

    /** Queued: answered now. Running: its process is stopped and it ends with YtdlpCanceled. */
    private fun cancel(id: String): Boolean {
        val job = jobs[id] ?: return false
        val was = job.state.getAndSet(2)
        if (was == 0) {
            jobs.remove(id)
            sendError(job.result, YtdlpCanceled())
            syncService()
        }
        return was != 2
    }

    private fun tempDir(id: String) = File(ytdlpCache, TEMP_PREFIX + id.filter { it.isLetterOrDigit() || it in "-_." })

    private val ytdlpCache: File get() = cacheDir as File

    /** Starts, updates or stops DownloadService as ServiceGate decides for the queued downloads. */
    private fun syncService() {
        val intent = Intent(context, DownloadService::class.java)
        when (gate.update(jobs.isNotEmpty())) {
            ServiceGate.Do.START -> try {
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
            } catch (e: Exception) {
                // Not allowed from the background (API 31 and up): try again on the next update.
                Log.w(TAG, "download service not started", e)
                gate.startFailed()
            }
            ServiceGate.Do.NOTIFY -> context.getSystemService(NotificationManager::class.java)
                ?.notify(DownloadService.NOTICE, DownloadService.notice(context, noticeText()))
            ServiceGate.Do.STOP -> context.stopService(intent)
            ServiceGate.Do.NOTHING -> {}
        }
    }

    internal fun noticeText(): String {
        val running = jobs.values.filter { it.state.get() == 1 }
        return "${jobs.size} downloading" + (running.firstOrNull()?.let { " · ${it.progress.toInt()}%" } ?: "")
    }

    companion object {
        private const val TAG = "SvidEngine"
        private const val TEMP_PREFIX = "tmp-"
        private val KINDS = setOf("video", "mp3", "m4a")

        @Volatile private var instance: SvidEngine? = null

        /** The one engine of the application; it outlives the activity. */
        @JvmStatic
        @Synchronized
        fun get(context: Context): SvidEngine {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: SvidEngine(app).also { instance = it }
        }

        /** A breadcrumb in the log. */
        @JvmStatic
        fun mark(text: String) {
            Log.i(TAG, text)
        }

        @JvmStatic
        fun sendSuccess(result: MethodChannel.Result, value: Any?) = result.success(value)

        @JvmStatic
        fun sendMapSuccess(result: MethodChannel.Result, map: Map<*, *>) = result.success(map)

        @JvmStatic
        fun sendError(result: MethodChannel.Result, e: Throwable) = result.error(
            when (e) {
                is YtdlpCanceled -> "cancelled"
                is YtdlpFailed -> "ytdlp"
                else -> e.javaClass.simpleName
            },
            e.message, null,
        )

        @JvmStatic
        fun sendFfmpegError(result: MethodChannel.Result, e: Throwable) = result.error("ffmpeg", e.message, null)

        /** Queues a download on the engine's one worker and lets the service know. */
        @JvmStatic
        fun enqueueTask(engine: SvidEngine, task: FutureTask<*>) {
            engine.worker.execute(task)
            engine.main.post { engine.syncService() }
        }

        @JvmStatic
        fun notifySinks(engine: SvidEngine, event: Map<*, *>) {
            for (l in engine.listeners) l.sink?.success(event)
        }

        /** The warm-up body: readies the NewPipe reader and fills the box with what failed. */
        @JvmStatic
        fun runReader(engine: SvidEngine, box: Ref.ObjectRef<*>) {
            @Suppress("UNCHECKED_CAST")
            (box as Ref.ObjectRef<Throwable?>).element = runCatching { NewPipeYoutube.ready() }.exceptionOrNull()
            box.element?.let { Log.w(TAG, "NewPipe not ready", it) }
        }

        /** yt-dlp's cache folder (player caches and the download temp folders). */
        @JvmStatic
        fun ytdlpCacheDir(engine: SvidEngine): Any =
            File(engine.context.cacheDir, "yt-dlp").apply { mkdirs() }

        /**
         * Readies yt-dlp: drops player caches left by another yt-dlp version, temp folders of
         * downloads no longer queued and python3 folders of earlier installs; replies the version.
         */
        @JvmStatic
        fun runPrepare(engine: SvidEngine): Any {
            val cache = engine.ytdlpCache
            val response = Ytdlp.run(YtdlpRequest(emptyList()).addCommands(listOf("--version")), cache)
            if (response.exitCode != 0) throw YtdlpFailed(response)
            val version = response.out.trim()
            val stamp = File(cache, "version")
            if (runCatching { stamp.readText() }.getOrNull() != version) {
                cache.listFiles(EngineFileFilter(0))?.forEach { it.deleteRecursively() }
                stamp.writeText(version)
            }
            val busy = engine.jobs.keys.map { engine.tempDir(it).name }
            cache.listFiles(EngineFileFilter(1))?.filter { it.name !in busy }?.forEach { it.deleteRecursively() }
            engine.context.filesDir.listFiles(EngineFileFilter(2))?.forEach { it.deleteRecursively() }
            return mapOf("version" to version, "bundled" to BuildConfig.YTDLP_VERSION)
        }

        /** Asks yt-dlp to update itself; its words are the reply, or the error when it cannot. */
        @JvmStatic
        fun runUpdate(engine: SvidEngine): Any {
            val response = Ytdlp.run(YtdlpRequest(emptyList()).addCommands(listOf("-U")), engine.ytdlpCache)
            if (response.exitCode != 0) throw YtdlpFailed(response)
            return (response.out + response.err).trim()
        }

        /** Removes what a cancelled or failed download left; false when nothing was left. */
        @JvmStatic
        fun runDiscard(call: MethodCall, engine: SvidEngine): Any {
            val id = call.argument<String>("id")!!
            if (engine.jobs.containsKey(id)) throw IllegalStateException("download $id is still queued")
            val dir = engine.tempDir(id)
            return dir.exists() && dir.deleteRecursively()
        }

        /** The link's information as yt-dlp's JSON text. */
        @JvmStatic
        fun runInfo(call: MethodCall, engine: SvidEngine): Any {
            val url = call.argument<String>("url")!!
            if (isYoutube(url)) return NewPipeYoutube.info(url)
            val response = Ytdlp.run(YtdlpRequest(url).addOption("-J"), engine.ytdlpCache)
            if (response.exitCode != 0) throw YtdlpFailed(response)
            return response.out.trim()
        }

        private val YOUTUBE = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be")

        fun isYoutube(url: String): Boolean = Uri.parse(url).host?.lowercase() in YOUTUBE

        /** yt-dlp's player caches: its youtube-sigfuncs and youtube-nsig folders. */
        @JvmStatic
        fun isPlayerCacheName(file: File): Boolean = file.name.startsWith("youtube-")

        @JvmStatic
        fun isTempDir(file: File): Boolean = file.isDirectory && file.name.startsWith(TEMP_PREFIX)

        /** Earlier installs unpacked python into python3.x folders; this one runs it in place. */
        @JvmStatic
        fun isPython3Dir(file: File): Boolean = file.isDirectory && file.name.startsWith("python3")
    }
}
