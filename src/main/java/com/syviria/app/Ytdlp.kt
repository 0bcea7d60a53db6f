/*
 * Runs the bundled tools: python with the yt_dlp module (libpython.so) and ffmpeg (libffmpeg.so),
 * both found in the app's native library folder. run starts yt-dlp for a YtdlpRequest and drains
 * its two streams on their own threads; the stdout drain keeps only the newest progress line, so a
 * poll every 300 ms reads the progress and checks for a cancellation. mux runs ffmpeg for the
 * engine's own conversion step.
 */
package com.syviria.app

import android.content.Context
import com.syviria.app.newpipe.NewPipeDownload
import java.io.File
import java.util.concurrent.TimeUnit

/** True once the process has exited, waiting at most [ms] milliseconds for it. */
fun Process.endedWithin(ms: Long): Boolean = waitFor(ms, TimeUnit.MILLISECONDS)

/** yt-dlp exited with an error; the message is its last error line. */
class YtdlpFailed(val response: YtdlpResponse) : Exception(
    response.err.lines().lastOrNull { it.startsWith("ERROR") } ?: response.err.trim().takeLast(300),
)

/** The bundled ffmpeg failed; reported to Dart through sendFfmpegError. */
class FfmpegFailed(message: String) : Exception(message)

object Ytdlp {

    /** Marks the lines of the progress template and of the finished file's path on stdout. */
    const val PROGRESS = "[svid-progress] "
    const val FILE = "[svid-file] "

    private lateinit var app: Context

    fun setup(context: Context) {
        app = context.applicationContext
    }

    private val libDir: String get() = app.applicationInfo.nativeLibraryDir

    /** The folder of ffmpeg's libraries: they ship beside it as native libraries. */
    val ffmpegLibs: String get() = libDir

    val ffmpeg: File get() = File(libDir, "libffmpeg.so")

    /**
     * Runs yt-dlp: the commands, the options, then the urls. Polls every 300 ms; a cancellation
     * stops the process and throws YtdlpCanceled. onProgress gets each new progress line.
     */
    fun run(
        request: YtdlpRequest, cacheDir: File,
        isCancelled: () -> Boolean = { false }, onProgress: (String) -> Unit = {},
    ): YtdlpResponse {
        val args = listOf(File(libDir, "libpython.so").path, "-m", "yt_dlp") + request.commands +
            listOf("--ignore-config", "--cache-dir", cacheDir.path) + request.options() +
            (if (request.urls.isEmpty()) emptyList() else listOf("--") + request.urls)
        val process = ProcessBuilder(args).apply {
            environment()["PYTHONUNBUFFERED"] = "1"
            environment()["LD_LIBRARY_PATH"] = ffmpegLibs
            environment()["HOME"] = cacheDir.path
        }.start()
        process.outputStream.close()
        val out = StringBuilder()
        val err = StringBuilder()
        val drains = listOf(Thread(ProcessDrainTask(process, err, 0)), Thread(ProcessDrainTask(process, out, 1)))
        drains.forEach { it.isDaemon = true; it.start() }
        var said: String? = null
        while (!process.endedWithin(300L)) {
            if (isCancelled()) {
                process.destroy()
                if (!process.endedWithin(2000L)) process.destroyForcibly()
                throw YtdlpCanceled()
            }
            val line = progressLine(out)
            if (line != null && line != said) { said = line; onProgress(line) }
        }
        drains.forEach { it.join(2000L) }
        progressLine(out)?.takeIf { it != said }?.let(onProgress)
        return YtdlpResponse(process.exitValue(), synchronized(out) { out.toString() }, synchronized(err) { err.toString() })
    }

    private fun progressLine(out: StringBuilder): String? = synchronized(out) {
        val at = out.lastIndexOf(PROGRESS)
        if (at < 0) null else out.substring(at + PROGRESS.length, out.indexOf("\n", at).takeIf { it > 0 } ?: out.length)
    }

    /** Runs the bundled ffmpeg; a failing exit throws FfmpegFailed with its output. */
    fun mux(args: List<String>, isCancelled: () -> Boolean) {
        val process = ProcessBuilder(listOf(ffmpeg.path, "-y", "-loglevel", "error") + args)
            .redirectErrorStream(true)
            .apply { environment()["LD_LIBRARY_PATH"] = ffmpegLibs }
            .start()
        val out = StringBuilder()
        val drain = Thread(ProcessDrainTask(process, out, 2)).also { it.isDaemon = true; it.start() }
        while (!process.endedWithin(300L)) {
            if (isCancelled()) { process.destroy(); throw YtdlpCanceled() }
        }
        drain.join(2000L)
        if (process.exitValue() != 0) {
            throw FfmpegFailed("ffmpeg exited ${process.exitValue()}: ${synchronized(out) { out.toString().trim() }}")
        }
    }

    /** Thread body: yt-dlp's stderr into the buffer. */
    @JvmStatic
    fun drainOutput(process: Process, sb: StringBuilder) {
        val append = OutputLineHandler(sb, 0)
        runCatching { process.errorStream.bufferedReader().forEachLine { append.invoke(it) } }
    }

    /** Thread body: yt-dlp's stdout into the buffer. */
    @JvmStatic
    fun drainStdout(process: Process, sb: StringBuilder) {
        val append = OutputLineHandler(sb, 1)
        runCatching { process.inputStream.bufferedReader().forEachLine { append.invoke(it) } }
    }

    /** Thread body: ffmpeg's merged output into the buffer. */
    @JvmStatic
    fun drainMuxOutput(process: Process, sb: StringBuilder) {
        val append = OutputLineHandler(sb, 2)
        runCatching { process.inputStream.bufferedReader().forEachLine { append.invoke(it) } }
    }

    /** Keeps the last 16000 characters of the error output, where yt-dlp's errors are. */
    @JvmStatic
    fun appendOutputLine(sb: StringBuilder, line: String): Any = synchronized(sb) {
        sb.appendLine(line)
        if (sb.length > 16000) sb.delete(0, sb.length - 16000)
        sb
    }

    /** Keeps all of stdout but only the newest progress line, when it is the last line. */
    @JvmStatic
    fun appendStdoutLine(sb: StringBuilder, line: String): Any = synchronized(sb) {
        if (line.startsWith(PROGRESS)) {
            val at = sb.lastIndexOf(PROGRESS)
            if (at >= 0 && sb.indexOf("\n", at) == sb.length - 1) sb.setLength(at)
        }
        sb.appendLine(line)
    }

    /** Keeps ffmpeg's output for the error, by the rule of NewPipeDownload's ffmpeg step. */
    @JvmStatic
    fun appendMuxLine(sb: StringBuilder, line: String): Any = synchronized(sb) {
        NewPipeDownload.appendInfoLine(sb, line)
    }
}
