/*
 * Bridges the Flutter UI to Android through the "svid/engine", "svid/engine/events" and
 * "svid/platform" channels, and hosts a share shortcut target, a MediaPlayer preview and a player
 * that supports picture-in-picture. configureFlutterEngine wires the channels, creates the
 * SvidPlayer and takes the launch intent's shared text, so lifecycle callbacks that use player or
 * platform do nothing until it has run. Disk-bound platform calls go through a two-thread pool or
 * a plain thread and always answer Dart back on the main thread. Incoming links reach Dart either
 * by a pull (takeSharedText, for the launch intent) or by a push ("shared", for later intents).
 */
package com.syviria.app

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.syviria.app.brand.LegacyPremium
import com.syviria.app.legacy.LegacyLibrary
import com.syviria.app.legacy.LegacyYoutubeLibrary
import com.syviria.app.newpipe.NewPipeChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {

    /** Всё, что ходит на диск, — здесь, не на главном. */
    private val storage = Executors.newFixedThreadPool(2)

    /**
     * Set at the end of configureFlutterEngine; null-safe calls elsewhere make Dart callbacks
     * silently dropped before then.
     */
    private var platform: MethodChannel? = null
    /**
     * Created in configureFlutterEngine and disposed in onDestroy; every forwarding callback
     * tolerates it being null.
     */
    private var player: SvidPlayer? = null
    private var engineEvents: SvidEngine.Listener? = null

    /** Ссылка, пришедшая при запуске; Dart забирает её через takeSharedText. */
    private var pendingShare: String? = null

    /** Предпрослушивание файла прямо здесь. */
    private var preview: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dropStaleTasks()
        SvidEngine.get(applicationContext).warmEarly()
        // Acts only if configureFlutterEngine has already created the player; a later OPEN_PLAYER
        // intent is handled in onNewIntent instead.
        if (intent?.action == "com.syviria.app.OPEN_PLAYER") player?.requestOpen()
    }

    /** При обычном запуске закрывает прочие задачи приложения, кроме текущей. */
    private fun dropStaleTasks() {
        // Runs only for a plain launcher start where this activity is the task root, so shares,
        // VIEW links and player intents never close other tasks.
        if (intent?.action != Intent.ACTION_MAIN || !isTaskRoot) return
        val am = getSystemService(ActivityManager::class.java) ?: return
        // Any failure while listing or finishing tasks is swallowed, since this cleanup is
        // optional.
        runCatching {
            am.appTasks.forEach { task ->
                val card = if (Build.VERSION.SDK_INT >= 29) task.taskInfo.taskId
                    else task.taskInfo.persistentId
                if (card != taskId) task.finishAndRemoveTask()   // наш текущий всегда оставляем
            }
        }
    }

    override fun onDestroy() {
        storage.shutdown()
        // Only a real finish reports the storage request as answered, so a configuration-change
        // recreation leaves MediaSaver's pending state alone.
        if (isFinishing) MediaSaver.storageAnswered()
        previewStop()
        player?.dispose(); player = null
        engineEvents?.close(); engineEvents = null
        ApkInstaller.onStatus = null
        // A rotation or other configuration change keeps the engine believing a window exists;
        // only a real teardown tells it the window is gone.
        if (!isChangingConfigurations) SvidEngine.get(applicationContext).windowGone()
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        player?.onPipChanged(inPip)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        player?.onUserLeaveHint()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == "com.syviria.app.OPEN_PLAYER") {
            player?.requestOpen()            // тап по пункту — окно сразу
            return
        }
        SvidEngine.mark("share: new intent")
        // Later shares are pushed to Dart directly, unlike the launch intent, which waits in
        // pendingShare for Dart to pull it.
        sharedText(intent)?.let { platform?.invokeMethod("shared", it) }
    }

    override fun onResume() {
        super.onResume()
        SvidEngine.get(applicationContext).appInFront()
    }

    // ── activity result ────────────────────────────────────────────────────

    override fun onRequestPermissionsResult(
        code: Int, perms: Array<out String>, res: IntArray,
    ) {
        // Only the storage request code is handled here; the notification request result is
        // ignored.
        super.onRequestPermissionsResult(code, perms, res)
        // Ответ на запрос разрешения записи получен.
        if (code == STORAGE_REQUEST && res.isNotEmpty()) MediaSaver.storageAnswered()
    }

    // ── engine ─────────────────────────────────────────────────────────────

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val engine = SvidEngine.get(applicationContext)
        // The engine singleton itself handles method calls, so it outlives this activity and
        // survives recreation.
        MethodChannel(messenger, "svid/engine").setMethodCallHandler(engine)
        // The listener is kept so onDestroy can close it; otherwise the event stream would keep a
        // dead activity's sink.
        engineEvents = engine.listener().also {
            EventChannel(messenger, "svid/engine/events").setStreamHandler(it)
        }

        NewPipeChannel.register(messenger)

        MethodChannel(messenger, "svid/platform").let { methods ->
            methods.setMethodCallHandler { call, result ->
                when (call.method) {
                    "openInstallSettings" -> result.success(ApkInstaller.openSettings(this))
                    "canOpenEmailApp" ->
                        result.success(emailApp().resolveActivity(packageManager) != null)
                    "installUpdate" -> {
                        // Installing runs on its own thread because it may block; the result is
                        // posted back on the UI thread as the channel requires.
                        val path = call.argument<String>("path")!!
                        val notice = call.argument<Map<String, Any?>>("notice") ?: emptyMap()
                        Thread { installApk(this, path, notice, result) }.start()
                    }
                    "shareText" -> result.success(shareText(call.argument<String>("text")!!))
                    "moveToBack" -> result.success(moveTaskToBack(true))
                    "noBackupDir" -> result.success(noBackupFilesDir.absolutePath)
                    "delete" -> {
                        // Paths that LegacyLibrary recognises as documents are deleted through it;
                        // everything else goes through MediaSaver.
                        val path = call.argument<String>("path")!!
                        offMain(result) { deleteFile(this, path) }
                    }
                    "previewPlay" -> {
                        val path = call.argument<String>("path")!!
                        // A missing "from" argument plays from the start.
                        result.success(previewPlay(path, call.argument<Int>("from") ?: 0))
                    }
                    "previewStop" -> {
                        previewStop()
                        result.success(null)
                    }
                    "exists" -> offMain(result) { uriFor(call.argument<String>("path")!!) != null }
                    "legacyDownloads" -> Thread { readLegacyLibrary(call, this, result) }.start()
                    "downloadDir" -> offMain(result) { downloadDirPath(this) }
                    "takeSharedText" -> {
                        // One-shot handoff: the launch link is returned once and then cleared, so
                        // a Dart hot restart or a second call gets null.
                        result.success(pendingShare)
                        pendingShare = null
                    }
                    "openEmailApp" ->
                        result.success(runCatching { startActivity(emailApp()) }.isSuccess)
                    "exitReasons" -> result.success(exitReasons())
                    "legacyPremium" -> Thread { readLegacyPremium(call, this, result) }.start()
                    "freeBytes" -> offMain(result) { availableBytes(this) }
                    "publish" -> {
                        val path = call.argument<String>("path")!!
                        // The relative path is turned into a File here; MediaSaver decides where
                        // it becomes visible.
                        offMain(result) { publishMedia(this, path) }
                    }
                    "legacyYoutubeLibrary" -> Thread { readLegacyYoutube(call, this, result) }.start()
                    "open" -> result.success(
                        openFile(call.argument<String>("path")!!, call.argument<String>("mime")),
                    )
                    "share" -> result.success(
                        shareFile(call.argument<String>("path")!!, call.argument<String>("mime")),
                    )
                    "previewPosition" ->
                        result.success(runCatching { preview?.currentPosition }.getOrNull() ?: 0)
                    "requestNotifications" -> {
                        requestNotifications()
                        result.success(null)
                    }
                    "canInstallUpdate" -> result.success(ApkInstaller.canInstall(this))
                    "deviceInfo" -> result.success(
                        mapOf(
                            "os" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                        ),
                    )
                    "deviceName" -> result.success(
                        if (Build.VERSION.SDK_INT >= 25) {
                            // The global device_name setting is read only on API 25 and later; any
                            // failure, or an older version, yields null.
                            runCatching {
                                Settings.Global.getString(contentResolver, "device_name")
                            }.getOrNull()
                        } else {
                            null
                        },
                    )
                    "clipText" -> result.success(clipText())
                    "hadEarlierApp" -> result.success(LegacyLibrary.present(applicationContext))
                    "publishShareTarget" ->
                        result.success(publishShareTarget(call.argument<String>("label")!!))
                    "is64Bit" -> result.success(android.os.Process.is64Bit())
                    else -> result.notImplemented()
                }
            }
            platform = methods
        }

        // Reads the launch intent after the channels exist, so a takeSharedText call from Dart can
        // already find it.
        pendingShare = sharedText(intent)
        if (pendingShare != null) SvidEngine.mark("share: activity created")

        // The player resolves paths with the same uriFor chain used for open and share.
        player = SvidPlayer(this, flutterEngine) { uriFor(it) }

        // Install progress may arrive off the main thread, so it is hopped onto the UI thread
        // before calling into Dart as "installStatus".
        ApkInstaller.onStatus = { status, message ->
            runOnUiThread { sendInstallStatus(this, status, message) }
        }
    }

    /** Выполняет работу на дисковом пуле и отвечает в Dart с главного потока. */
    private fun offMain(result: MethodChannel.Result, block: () -> Any?) {
        // Both the block's return value and its exception are captured on the pool thread, then
        // delivered on the main thread: success with the value, or an error coded by the
        // exception's simple class name.
        storage.execute {
            val out = runCatching(block)
            runOnUiThread { replyOffMain(result, out) }
        }
    }

    /**
     * Only the first clip item is read, and its text is cut to at most 8192 characters; a missing
     * clip, empty clip or any exception gives null.
     */
    private fun clipText(): String? = try {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.text
            ?.toString()
            ?.take(8192)
    } catch (_: Exception) {
        null
    }

    private fun previewPlay(path: String, fromMs: Int): Boolean {
        // Any earlier preview is released first, so at most one MediaPlayer is alive at a time.
        previewStop()
        // An unresolvable path returns false before a player is created.
        val uri = uriFor(path) ?: return false
        return try {
            // Kept at once, so previewStop below can release it if setDataSource throws.
            MediaPlayer().also { preview = it }.apply {
                setDataSource(applicationContext, uri)
                setOnPreparedListener {
                    // The seek applies only when the start lies strictly inside the track: from
                    // 5000 on a 3000 ms file starts at 0.
                    if (fromMs > 0 && fromMs < it.duration) it.seekTo(fromMs)
                    it.start()
                }
                // Natural end and playback errors both tell Dart through "previewDone".
                setOnCompletionListener { platform?.invokeMethod("previewDone", null) }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and Dart gets a single "previewDone".
                setOnErrorListener { _, _, _ ->
                    platform?.invokeMethod("previewDone", null); true
                }
                // Preparation is asynchronous, so true means playback was scheduled, not that it
                // started.
                prepareAsync()
            }
            true
        } catch (_: Exception) {
            // A failure in setDataSource or the listeners' setup releases the half-built player
            // before reporting false.
            previewStop(); false
        }
    }

    private fun previewStop() {
        preview?.let {
            // stop can throw when the player is not yet prepared, so it is guarded, while release
            // always runs.
            runCatching { it.stop() }
            it.release()
        }
        preview = null
    }

    private fun openFile(path: String, mime: String?): Boolean {
        // The MIME type falls back to MediaSaver.mimeOf when Dart passes none.
        val uri = uriFor(path) ?: return false
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime ?: MediaSaver.mimeOf(File(path)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only a missing handler app is caught; the false result tells Dart nothing could open the
        // file.
        return try {
            startActivity(intent); true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private fun shareFile(path: String, mime: String?): Boolean {
        val uri = uriFor(path) ?: return false
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime ?: MediaSaver.mimeOf(File(path))
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            // A null chooser title lets the system pick its default wording.
            startActivity(Intent.createChooser(intent, null)); true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private fun shareText(text: String): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        return try {
            startActivity(Intent.createChooser(intent, null)); true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /** Текст или ссылка из входящего SEND/VIEW; отмечает использование ярлыка. */
    private fun sharedText(intent: Intent?): String? {
        val text = when {
            intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("text/") == true ->
                intent.getStringExtra(Intent.EXTRA_TEXT)
            intent?.action == Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }
        // Shortcut usage is reported only when there is actual text, and a failure there never
        // blocks the share.
        if (text != null) {
            runCatching { ShortcutManagerCompat.reportShortcutUsed(this, SHARE_SHORTCUT_ID) }
        }
        return text
    }

    /** Ярлык-цель «поделиться» для ссылок на загрузку. */
    private fun publishShareTarget(label: String): Boolean = try {
        // The shortcut reuses SHARE_SHORTCUT_ID, so publishing again replaces the earlier one with
        // the new label.
        val shortcut = ShortcutInfoCompat.Builder(this, SHARE_SHORTCUT_ID)
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(IconCompat.createWithResource(this, R.drawable.save4k_launcher))
            .setIntent(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW))
            .setCategories(setOf(SHARE_CATEGORY))
            .setLongLived(true)
            .build()
        // Any exception from building or pushing the shortcut turns into false.
        ShortcutManagerCompat.pushDynamicShortcut(this, shortcut)
        true
    } catch (_: Exception) {
        false
    }

    private fun requestNotifications() {
        val sdk = Build.VERSION.SDK_INT
        // Below API 29 this call asks for write storage instead of notifications; API 29 to 32
        // asks for nothing.
        if (sdk < 29) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                // MediaSaver is told before the dialog appears, and the answer arrives in
                // onRequestPermissionsResult or, on finish, in onDestroy.
                MediaSaver.storageAsked()
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_REQUEST,
                )
            }
        } else if (sdk >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != 0
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7,
            )
        }
    }

    /** Uri для документа, записи медиатеки или собственного файла через FileProvider. */
    private fun uriFor(path: String): Uri? {
        // Lookup order matters: legacy documents first, then a MediaSaver entry, then a local file
        // served through FileProvider.
        if (LegacyLibrary.isDocument(path)) return LegacyLibrary.reachable(applicationContext, path)
        MediaSaver.uriOf(applicationContext, path)?.let { return it }
        val file = File(path)
        if (!file.exists()) return null
        return try {
            // The authority is the package name plus ".files"; getUriForFile throws
            // IllegalArgumentException for files outside the provider's configured paths, which
            // becomes null.
            FileProvider.getUriForFile(this, "$packageName.files", file)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun downloadDir(): File {
        // Falls back to internal filesDir when external storage is unavailable; the folder is
        // created on every call if missing.
        val base = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        return File(base, "SSVID").also { it.mkdirs() }
    }

    /** Открыть почтовую программу. */
    private fun emailApp(): Intent =
        Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_APP_EMAIL)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun exitReasons(): List<Map<String, Any?>> {
        // Exit reasons exist only from API 30; earlier versions get an empty list.
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        return try {
            val am = getSystemService(ActivityManager::class.java) ?: return emptyList()
            // A null package means this app, and zero for pid and count means every recorded exit.
            am.getHistoricalProcessExitReasons(null, 0, 0).map {
                mapOf("reason" to it.reason, "at" to it.timestamp, "description" to it.description)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    companion object {
        /**
         * Must match the share-target category so this shortcut appears in the system share sheet.
         */
        private const val SHARE_CATEGORY = "com.syviria.app.category.DOWNLOAD_LINK"
        private const val SHARE_SHORTCUT_ID = "download_link"
        /**
         * Only this code is checked in onRequestPermissionsResult.
         */
        private const val STORAGE_REQUEST = 8

        @JvmStatic
        fun installApk(activity: MainActivity, path: String, notice: Map<String, Any?>, result: MethodChannel.Result) {
            val s = ApkInstaller.install(activity.applicationContext, path, notice)
            activity.runOnUiThread { replyText(result, s) }
        }

        @JvmStatic
        fun replyText(result: MethodChannel.Result, s: String) = result.success(s)

        @JvmStatic
        fun sendInstallStatus(activity: MainActivity, status: Int, message: String?) {
            activity.platform?.invokeMethod(
                "installStatus", mapOf("status" to status, "message" to message),
            )
        }

        @JvmStatic
        fun deleteFile(activity: MainActivity, path: String): Any? =
            if (LegacyLibrary.isDocument(path)) {
                LegacyLibrary.delete(activity.applicationContext, path)
            } else {
                MediaSaver.delete(activity.applicationContext, path)
            }

        @JvmStatic
        fun readLegacyLibrary(call: MethodCall?, activity: MainActivity, result: MethodChannel.Result) {
            // Read failures reach Dart as a "legacy" error carrying the exception's
            // toString, not as a null result.
            val out = runCatching { LegacyLibrary.read(activity.applicationContext) }
            activity.runOnUiThread { replyLegacyLibrary(result, out) }
        }

        @JvmStatic
        fun replyLegacyLibrary(result: MethodChannel.Result, value: Any?) {
            val out = value as Result<*>
            val f = out.exceptionOrNull()
            if (f == null) result.success(out.getOrNull())
            else result.error("legacy", f.toString(), null)
        }

        @JvmStatic
        fun downloadDirPath(activity: MainActivity): Any = activity.downloadDir().absolutePath

        @JvmStatic
        fun readLegacyPremium(call: MethodCall?, activity: MainActivity, result: MethodChannel.Result) {
            // Unlike the other legacy readers, failures are reported as a JSON string
            // with an "error" field holding the exception class name, so Dart always
            // gets success.
            val out = runCatching { LegacyPremium.read(activity.applicationContext) }
            val f = out.exceptionOrNull()
            val json = if (f != null) "{\"error\":\"${f.javaClass.simpleName}\"}"
                else out.getOrThrow()
            activity.runOnUiThread { replyPremium(result, json) }
        }

        @JvmStatic
        fun replyPremium(result: MethodChannel.Result, json: String?) = result.success(json)

        @JvmStatic
        fun availableBytes(activity: MainActivity): Any = StatFs(activity.downloadDir().path).availableBytes

        @JvmStatic
        fun publishMedia(activity: MainActivity, path: String): Any? =
            MediaSaver.publish(activity.applicationContext, File(path))

        @JvmStatic
        fun readLegacyYoutube(call: MethodCall?, activity: MainActivity, result: MethodChannel.Result) {
            // Same error convention as legacyDownloads: a "legacy" error code with the
            // exception text.
            val out = runCatching { LegacyYoutubeLibrary.read(activity.applicationContext) }
            activity.runOnUiThread { replyLegacyYoutube(result, out) }
        }

        @JvmStatic
        fun replyLegacyYoutube(result: MethodChannel.Result, value: Any?) = replyLegacyLibrary(result, value)

        @JvmStatic
        fun replyOffMain(result: MethodChannel.Result, value: Any?) {
            val out = value as Result<*>
            val f = out.exceptionOrNull()
            if (f == null) result.success(out.getOrNull())
            else result.error(f.javaClass.simpleName, f.message, null)
        }
    }
}
