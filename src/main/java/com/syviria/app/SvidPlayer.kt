/*
 * Exposes the player held by PlaybackService to a Flutter UI: Dart commands arrive on the
 * "svid/player" method channel and are applied to that player, or to window, audio and
 * picture-in-picture settings. After almost every change a complete state snapshot is pushed over
 * the event channel. Queue resolution and thumbnail decoding run on single-thread executors and
 * return to the main looper before they touch the player or reply. connect binds a MediaController
 * to the service and then registers this object as the player's listener, whose onEvents drives
 * the pushes and a 250 ms ticker while playing. dispose must run once at teardown to stop the
 * workers and release the listener, surface producer and controller.
 */
package com.syviria.app

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Rational
import android.view.WindowManager

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.syviria.app.newpipe.YoutubePicks
import com.syviria.app.newpipe.YoutubeStreams
import com.syviria.app.newpipe.YoutubeUri

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * Bridges the Dart UI to the [PlaybackService]'s player over a method channel
 * ("svid/player") and an event channel ("svid/player/events"), rendering video
 * into a Flutter [TextureRegistry.SurfaceProducer].
 */
class SvidPlayer(
    private val activity: Activity,
    engine: FlutterEngine,
    private val uriOf: (String) -> Uri?,
) : Player.Listener, EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    /**
     * The application context, used for system services, retrievers, the session token and the
     * controller.
     */
    private val context = activity.applicationContext
    /**
     * The engine's texture registry; surface() creates the one surface producer from it.
     */
    private val textures = engine.renderer

    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "svid/player")

    /**
     * Created lazily by surface() and reused afterwards; its id is the texture id Dart draws. Only
     * dispose releases it.
     */
    private var producer: TextureRegistry.SurfaceProducer? = null

    /**
     * Set by onListen and cleared by onCancel. push does nothing while it is null.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Main-looper handler: ticker runs and resolver results are posted through it, so player calls
     * and replies happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Pushes state every 250 ms while playing, for position updates.
    private val ticker = object : Runnable {
        override fun run() {
            push()
            // The ticker reposts itself only while playing. onEvents removes pending posts before
            // scheduling again, so only one chain of ticks runs at a time.
            if (PlaybackService.player?.isPlaying == true) handler.postDelayed(this, 250)
        }
    }

    /**
     * Non-null once connect has started building a controller, until that build fails; connect
     * treats it as the sign that the service is already bound.
     */
    @Suppress("UnstableApiUsage")
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * The player this object is registered on as a listener; attach compares by identity so it
     * never registers twice.
     */
    private var listening: ExoPlayer? = null

    /**
     * Error code name of the last playback failure, reported as "error" in every snapshot until
     * startQueue clears it for a new queue.
     */
    private var lastError: String? = null

    // Thumbnails are decoded on one worker with one reused retriever.
    private val thumbs = Executors.newSingleThreadExecutor()
    /**
     * The retriever and the path it was opened on are kept between thumb calls, and only the
     * thumbs worker touches them.
     */
    private var thumbReader: MediaMetadataRetriever? = null
    private var thumbPath: String? = null

    // Stream URLs for a queue are resolved off the main thread.
    private val resolver = Executors.newSingleThreadExecutor()

    // Set once torn down, so late resolver results are dropped.
    @Volatile private var disposed = false

    /**
     * Handlers are registered first. The connection is made here only when the service player
     * already exists; otherwise it waits for the first "play".
     */
    init {
        channel.setMethodCallHandler(this)
        EventChannel(engine.dartExecutor.binaryMessenger, "svid/player/events").setStreamHandler(this)

        // Start listening on the service as soon as it exists.
        if (PlaybackService.player != null) connect { _ -> }
    }

    // --- lifecycle -------------------------------------------------------

    fun dispose() {
        // Set before anything else, so resolver results posted after this point are dropped by the
        // checks in resolveAndPlay.
        disposed = true
        // Interrupts a running resolve and discards queued ones.
        resolver.shutdownNow()
        handler.removeCallbacks(ticker)
        // Queued behind any pending thumbnail, so the retriever is released on its own worker
        // after the last decode. shutdown, unlike shutdownNow, still lets this task run.
        thumbs.execute { releaseThumbReader() }
        thumbs.shutdown()
        listening?.removeListener(this)
        listening = null
        // The player's video output is cleared before the producer and its surface are released.
        PlaybackService.player?.clearVideoSurface()
        producer?.release()
        producer = null
        // Releases the controller, or cancels it if it is still being built.
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        channel.setMethodCallHandler(null)
    }

    // --- Dart commands ---------------------------------------------------

    override fun onMethodCall(call: MethodCall, reply: MethodChannel.Result) {
        if (call.method == "enterPip") {
            // Replies with the Boolean from enterPip, which is false below Android O or on
            // failure.
            reply.success(enterPip())
            return
        }
        if (call.method == "takeOpenRequest") {
            // Reads and clears the flag set by requestOpen, so an open request that Dart did not
            // answer is reported once.
            val open = openRequested
            openRequested = false
            reply.success(open)
            return
        }
        // The rows Dart handed over with the current queue, if anything is queued.
        if (call.method == "playing") {
            // Rows come back only while the player still holds items; "stop" also clears
            // dartQueue.
            reply.success(
                if ((PlaybackService.player?.mediaItemCount ?: 0) > 0) PlaybackService.dartQueue
                else null,
            )
            return
        }
        // The A-B bounds live on the running service; -1 clears a bound.
        if (call.method == "loop") {
            // A missing "a" or "b" argument becomes -1, which clears that bound.
            PlaybackService.setLoop(
                (call.argument<Number>("a") ?: -1).toLong(),
                (call.argument<Number>("b") ?: -1).toLong(),
            )
            reply.success(null)
            push()
            return
        }
        if (call.method == "play") {
            // Only the selected item's "video" flag decides whether startQueue binds a texture.
            // The reply is sent later by resolveAndPlay or startQueue.
            val items = call.argument<List<Map<String, Any?>>>("items").orEmpty()
            val index = call.argument<Int>("index") ?: 0
            val rows = call.argument<String>("rows")
            val item = items.getOrNull(index)
            val video = item?.get("video") == true
            resolver.execute { resolveAndPlay(items, index, video, reply, rows) }
            return
        }
        if (call.method == "frame") {
            // "path" must be present. The frame is saved on a new thread because frame blocks, and
            // any exception becomes a null reply on the UI thread.
            val path = call.argument<String>("path")!!
            val ms = (call.argument<Number>("ms") ?: 0).toLong()
            val name = call.argument<String>("name") ?: "Svid"
            Thread {
                val saved = runCatching { frame(path, ms, name) }.getOrNull()
                activity.runOnUiThread { replyString(reply, saved) }
            }.start()
            return
        }
        if (call.method == "sleep") {
            // A missing "ms" is passed on as 0.
            PlaybackService.setSleep((call.argument<Number>("ms") ?: 0).toLong())
            reply.success(null)
            push()
            return
        }
        if (call.method == "thumb") {
            // Requests queue on the single thumbs worker, so they run in order and share one
            // retriever. The default width is 320 pixels.
            val path = call.argument<String>("path")!!
            val ms = (call.argument<Number>("ms") ?: 0).toLong()
            val width = call.argument<Int>("width") ?: 320
            thumbs.execute { thumbReply(path, ms, width, reply) }
            return
        }
        if (call.method == "pipConfig") {
            // A missing width or height falls back to 16:9. Labels keep their previous text when
            // absent, and updatePip hands the new shape and labels to the platform at once.
            pipVideo = call.argument<Any>("on") == true
            pipW = call.argument<Int>("width") ?: 16
            pipH = call.argument<Int>("height") ?: 9
            pipPlay = call.argument<String>("play") ?: pipPlay
            pipPause = call.argument<String>("pause") ?: pipPause
            updatePip()
            reply.success(null)
            return
        }
        if (call.method == "keepScreenOn") {
            // Applies to the activity's window only while the flag is set.
            if (call.argument<Any>("on") == true) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            reply.success(null)
            return
        }
        if (call.method == "brightness") {
            // A missing value becomes -1, which setBrightness maps to the system brightness.
            setBrightness(call.argument<Double>("value") ?: -1.0)
            reply.success(null)
            return
        }
        if (call.method == "setVolume") {
            // A missing value becomes 0.5, half of the music stream's maximum.
            setVolume(call.argument<Double>("value") ?: 0.5)
            reply.success(null)
            return
        }
        if (call.method == "getVolume") {
            reply.success(volume())
            return
        }
        if (call.method == "keepPositions") {
            // Numbers from Dart are turned into Long positions keyed by id before
            // PlaybackService.keepIfNew receives them.
            val positions = call.argument<Map<String, Number>>("places").orEmpty()
                .mapValues { it.value.toLong() }
            PlaybackService.keepIfNew(context, positions)
            reply.success(null)
            return
        }
        if (call.method == "forgetPositions") {
            for (id in call.argument<List<Any>>("ids").orEmpty()) {
                // Each id is cast to String before being forgotten.
                PlaybackService.forget(context, id as String)
            }
            reply.success(null)
            return
        }
        if (call.method == "positions") {
            reply.success(PlaybackService.allPositions(context))
            return
        }
        // The commands below need the service's player; without one they reply null instead of an
        // error.
        val player = PlaybackService.player
        if (player == null) {
            reply.success(null)
            return
        }
        when (call.method) {
            "state" -> reply.success(snapshot(player))
            // -1 when video is disabled: there is no surface to attach.
            "texture" -> {
                val videoOff = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)
                // Dart gets -1 instead of a texture id when audio-only mode has disabled video.
                reply.success(if (!videoOff) surface(player) else -1L)
                push()
            }
            "resume" -> {
                // An ended player is first sent back to the start of its current item, and an idle
                // one (after stop or an error) is prepared again before play.
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekTo(player.currentMediaItemIndex, 0L)
                }
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
                reply.success(null)
                push()
            }
            "pause" -> { player.pause(); reply.success(null); push() }
            "stop" -> {
                // Clearing the items makes "playing" return null and snapshots report a count of
                // 0.
                player.stop()
                player.clearMediaItems()
                player.clearVideoSurface()
                PlaybackService.dartQueue = null
                reply.success(null)
                push()
            }
            "seek" -> {
                player.seekTo((call.argument<Number>("ms") ?: 0).toLong())
                reply.success(null)
                push()
            }
            "speed" -> {
                player.setPlaybackSpeed((call.argument<Double>("value") ?: 1.0).toFloat())
                reply.success(null)
                push()
            }
            "next" -> {
                if (player.hasNextMediaItem()) player.seekToNextMediaItem()
                reply.success(null)
                push()
            }
            // Within the first 3 s go to the previous item, otherwise restart this one.
            "previous" -> {
                // For example, at 2500 ms with an earlier item the player goes back one item; at
                // 3001 ms, or on the first item, it restarts at 0.
                if (player.currentPosition <= 3000L && player.hasPreviousMediaItem()) {
                    player.seekToPreviousMediaItem()
                } else {
                    player.seekTo(0L)
                }
                reply.success(null)
                push()
            }
            "jumpTo" -> {
                // Matches against mediaId, which resolveAndPlay sets to each item's path. The
                // first match wins, and no match only replies and pushes.
                val path = call.argument<String>("path")
                var target: Int? = null
                for (i in 0 until player.mediaItemCount) {
                    if (player.getMediaItemAt(i).mediaId == path) { target = i; break }
                }
                target?.let {
                    player.seekTo(it, 0L)
                    player.play()
                }
                reply.success(null)
                push()
            }
            "quality" -> {
                // Every queued YouTube item is rewritten to the new height (default 720). Other
                // items are left alone, and nothing reloads if no height changed.
                val height = call.argument<Int>("height") ?: 720
                replaceStream(player) { it.copy(height = height) }
                reply.success(null)
                push()
            }
            "audioOnly" -> {
                // Turning audio-only on disables the video track type and replies -1. Turning it
                // off re-enables video, reloads any YouTube stream fetched as audio-only, rebinds
                // the surface and replies its texture id.
                val on = call.argument<Any>("on") == true
                player.trackSelectionParameters =
                    (player.trackSelectionParameters as DefaultTrackSelector.Parameters)
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, on)
                        .build()
                if (!on) replaceStream(player) { it.copy(audioOnly = false) }
                if (on) {
                    player.clearVideoSurface()
                    reply.success(-1L)
                } else {
                    reply.success(surface(player))
                }
                push()
            }
            "shuffle" -> {
                // Anything other than true turns shuffle off.
                player.shuffleModeEnabled = call.argument<Any>("on") == true
                reply.success(null)
                push()
            }
            "repeat" -> {
                // The integer mode is passed straight to the player; a missing one means repeat
                // off.
                player.repeatMode = call.argument<Int>("mode") ?: Player.REPEAT_MODE_OFF
                reply.success(null)
                push()
            }
            else -> reply.notImplemented()
        }
    }

    /**
     * Builds the queue on the resolver thread, then hands it to the player on
     * main. Replies "gone" when the requested item cannot be resolved.
     */
    private fun resolveAndPlay(
        items: List<Map<String, Any?>>,
        index: Int,
        video: Boolean,
        reply: MethodChannel.Result,
        rows: String?,
    ) {
        // The queue holds only resolvable items, so its indexes can differ from those of items,
        // and start is recomputed to match.
        val queue = ArrayList<MediaItem>()
        var start = 0
        var missing = false
        try {
            for ((i, item) in items.withIndex()) {
                // Items without a String path are skipped. If the selected item has none, start
                // stays 0 and the queue plays from its first item.
                val path = item["path"] as? String ?: continue
                val youtube = item["youtube"] as? String
                // YouTube items get a watch uri from their id, height (default 720) and audio-only
                // flag; other items go through uriOf.
                val uri: Uri? = if (youtube != null) {
                    YoutubeUri.watch(
                        youtube,
                        (item["height"] as? Number)?.toInt() ?: 720,
                        item["audioOnly"] == true,
                    )
                } else {
                    uriOf(path)
                }
                // An unresolvable selected item cancels the whole queue with "gone". Other
                // unresolvable items are simply dropped.
                if (uri == null) {
                    if (i == index) {
                        missing = true
                        break
                    }
                    continue
                }
                // For example, if items 0 and 1 cannot be resolved and index is 3, item 2 lands at
                // position 0 and item 3 at position 1, so start is 1.
                if (i == index) start = queue.size
                val metadata = MediaMetadata.Builder()
                    .setTitle(item["title"] as? String)
                    .setArtist(item["artist"] as? String)
                    .setArtworkUri((item["artwork"] as? String)?.let(Uri::parse))
                    .build()
                // The path becomes the mediaId, the key used by jumpTo and by saved positions. The
                // uri is also stored in the request metadata.
                queue.add(
                    MediaItem.Builder()
                        .setMediaId(path)
                        .setUri(uri)
                        .setMediaMetadata(metadata)
                        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                        .build(),
                )
            }
        } catch (e: Exception) {
            // Any failure while resolving becomes a "play" error on the main thread, unless the
            // object has been disposed by then.
            handler.post { if (!disposed) reply.error("play", e.message, null) }
            return
        }
        // Returns to the main thread; after dispose the result is dropped and no reply is sent.
        handler.post {
            if (disposed) return@post
            if (!missing && queue.isNotEmpty()) {
                // connect makes sure the controller and service are up, and startQueue runs once
                // they are ready.
                connect({ if (!disposed) reply.error("play", it, null) }) { p ->
                    startQueue(p, video, queue, start, items, index, rows, reply)
                }
                return@post
            }
            reply.success("gone")
        }
    }

    private fun startQueue(
        player: ExoPlayer,
        video: Boolean,
        queue: List<MediaItem>,
        start: Int,
        items: List<Map<String, Any?>>,
        index: Int,
        rows: String?,
        reply: MethodChannel.Result,
    ) {
        // Clears an error left over from the previous queue.
        lastError = null
        // Video is re-enabled for each new queue, so an earlier audio-only choice does not carry
        // over.
        player.trackSelectionParameters =
            (player.trackSelectionParameters as DefaultTrackSelector.Parameters)
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                .build()
        // Any A-B loop from the previous queue is cleared.
        PlaybackService.setLoop(-1L, -1L)
        val textureId = if (video) {
            surface(player)
        } else {
            player.clearVideoSurface()
            -1L
        }
        val saved = PlaybackService.positionOf(context, queue[start].mediaId)
        // The Dart duration is in seconds and the saved position in milliseconds. With a duration
        // of 300 s, a saved 295000 ms is past 292000 and starts at 0, while a saved 290000 ms
        // resumes where it was.
        val duration = (items.getOrNull(index)?.get("duration") as? Number)?.toLong()
        // A saved position within the last 8 s of a known duration starts over.
        val startAt = if (duration != null && duration > 0L && saved > duration * 1000 - 8000) 0L else saved
        player.setMediaItems(queue, start, startAt)
        // Stored only after the new items are set, so "playing" returns these rows.
        PlaybackService.dartQueue = rows
        player.prepare()
        player.play()
        // Replies with the texture id, or -1 for audio.
        reply.success(textureId)
        push()
    }

    // --- event stream ------------------------------------------------------

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Pushes at once so a new listener starts with the current state.
        sink = events
        push()
    }

    override fun onCancel(arguments: Any?) { sink = null }

    // --- Player.Listener ---------------------------------------------------

    override fun onEvents(player: Player, events: Player.Events) {
        // One snapshot per batch of player events. PiP params are refreshed when playback starts
        // or stops, so the action's icon and label match, and the ticker is restarted only while
        // playing.
        push()
        if (pipVideo && events.contains(Player.EVENT_IS_PLAYING_CHANGED)) updatePip()
        handler.removeCallbacks(ticker)
        if (player.isPlaying) handler.postDelayed(ticker, 250)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Remembered so every later snapshot carries it, not just this push.
        lastError = error.errorCodeName
        push()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Keeps the producer's buffer at the video's pixel size; a width of 0 means the size is
        // not known yet and is ignored.
        if (videoSize.width > 0) producer?.setSize(videoSize.width, videoSize.height)
    }

    // --- internals ---------------------------------------------------------

    /** Listens on [player], moving off whichever player was listened to before. */
    private fun attach(player: ExoPlayer) {
        val previous = listening
        // Calling again with the same player does nothing, so the listener is never added twice.
        if (previous === player) return
        previous?.removeListener(this)
        player.addListener(this)
        listening = player
    }

    /**
     * Binds [player]'s video output to the surface producer, creating it on
     * first use, and returns its texture id.
     */
    private fun surface(player: ExoPlayer): Long {
        // The callback looks up PlaybackService.player when it fires instead of using the player
        // passed in, so a recreated surface goes to whichever player is current.
        var producer = this.producer
        if (producer == null) {
            val created = textures.createSurfaceProducer()
            created.setCallback(
                object : TextureRegistry.SurfaceProducer.Callback {
                    override fun onSurfaceAvailable() {
                        val player = PlaybackService.player
                        if (player != null) player.setVideoSurface(created.surface)
                    }

                    override fun onSurfaceCleanup() {
                        PlaybackService.player?.clearVideoSurface()
                    }
                },
            )
            this.producer = created
            producer = created
        }
        val size = player.videoSize
        // A width of 0 means the size is still unknown; onVideoSizeChanged sets it later.
        if (size.width > 0) producer.setSize(size.width, size.height)
        player.setVideoSurface(producer.surface)
        // This id is what Dart uses to draw the video, and it stays the same for the producer's
        // lifetime.
        return producer.id()
    }

    /** Connect to [PlaybackService] and run [block] on its player once ready. */
    @Suppress("UnstableApiUsage")
    private fun connect(failed: (String?) -> Unit = {}, block: (ExoPlayer) -> Unit) {
        val existing = PlaybackService.player
        // The fast path needs both a live player and an existing future. Otherwise a controller is
        // built or the pending one is reused, and each call adds its own listener, so every
        // waiting block runs when the future completes.
        if (existing != null && controllerFuture != null) {
            attach(existing)
            block(existing); return
        }
        val future = controllerFuture ?: MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, PlaybackService::class.java)),
        ).buildAsync().also { controllerFuture = it }
        future.addListener(
            { onControllerReady(future, block, failed) },
            ContextCompat.getMainExecutor(context),
        )
    }

    private fun onControllerReady(
        future: ListenableFuture<MediaController>, block: (ExoPlayer) -> Unit, failed: (String?) -> Unit,
    ) {
        val player = PlaybackService.player
        // The block runs only if the controller was built and the service player exists; otherwise
        // the future is let go, so the next call builds a new one, and failed is told instead.
        val built = runCatching { future.get() }
        if (built.isSuccess && player != null) {
            attach(player)
            block(player)
        } else {
            if (controllerFuture === future) { MediaController.releaseFuture(future); controllerFuture = null }
            failed(built.exceptionOrNull()?.message ?: "no player")
        }
    }

    private fun snapshot(player: ExoPlayer): Map<String, Any?> {
        val size = player.videoSize
        val duration = player.duration
        // -1 means sleep at the end of the item, a positive value is the remaining milliseconds
        // (clamped at 0 once past due), and 0 means no timer.
        val sleepLeft = when {
            PlaybackService.sleepEndOfItem -> -1L
            PlaybackService.sleepAt > 0L ->
                (PlaybackService.sleepAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            else -> 0L
        }
        // An unset duration is reported as 0. Keys from online are added last, and on a clash the
        // right-hand map wins, so a YouTube item's "audioOnly" replaces the one set here.
        return mapOf(
            "id" to player.currentMediaItem?.mediaId,
            "index" to player.currentMediaItemIndex,
            "count" to player.mediaItemCount,
            "playing" to player.isPlaying,
            "state" to player.playbackState,
            "position" to player.currentPosition,
            "duration" to (if (duration == C.TIME_UNSET) 0L else duration),
            "buffered" to player.bufferedPosition,
            "speed" to player.playbackParameters.speed.toDouble(),
            "width" to size.width,
            "height" to size.height,
            // A producer that handles rotation itself needs none from Dart.
            "rotation" to (
                if (producer?.handlesCropAndRotation() == true) 0
                else (player.videoFormat?.rotationDegrees ?: 0)
                ),
            "hasNext" to player.hasNextMediaItem(),
            "error" to lastError,
            "repeat" to player.repeatMode,
            "shuffle" to player.shuffleModeEnabled,
            "audioOnly" to player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO),
            "sleepLeft" to sleepLeft,
            "loopA" to PlaybackService.loopA,
            "loopB" to PlaybackService.loopB,
            "pip" to inPip,
        ) + online(player)
    }

    /**
     * Whether the current item is a YouTube stream, and if so its audio-only
     * flag, quality and the heights known for it.
     */
    private fun online(player: ExoPlayer): Map<String, Any?> {
        // A uri that is not a YouTube watch uri yields only "online": false.
        val ref = YoutubeUri.watch(player.currentMediaItem?.localConfiguration?.uri)
            ?: return mapOf("online" to false)
        // Streams not yet known give an empty list of heights.
        val known = YoutubeStreams.known(ref.id)
        return mapOf(
            "online" to true,
            "audioOnly" to
                (ref.audioOnly || player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)),
            "quality" to ref.height,
            "heights" to (known?.let(YoutubePicks::heights) ?: emptyList()),
        )
    }

    /**
     * Rewrites every queued YouTube item through [transform] and, if any
     * changed, reloads the queue at the same index and position.
     */
    private fun replaceStream(player: ExoPlayer, transform: (YoutubeUri.Watch) -> YoutubeUri.Watch) {
        // The index, position and playWhenReady are read before setMediaItems, because reloading
        // the queue resets them.
        val index = player.currentMediaItemIndex
        var changed = false
        val items = (0 until player.mediaItemCount).map { i ->
            var item = player.getMediaItemAt(i)
            val ref = YoutubeUri.watch(item.localConfiguration?.uri)
            if (ref != null) {
                val next = transform(ref)
                // Items the transform leaves unchanged keep their existing MediaItem.
                if (next != ref) {
                    val uri = YoutubeUri.watch(next.id, next.height, next.audioOnly)
                    item = item.buildUpon()
                        .setUri(uri)
                        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                        .build()
                    changed = true
                }
            }
            item
        }
        // Nothing reloads when no item changed, so the current stream is not interrupted.
        if (!changed) return
        val position = player.currentPosition
        val playWhenReady = player.playWhenReady
        player.setMediaItems(items, index, position)
        player.prepare()
        // Restored after prepare, so a paused player stays paused and a playing one continues.
        player.playWhenReady = playWhenReady
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun pipAction(): RemoteAction {
        // Icon and label show the action a tap performs: pause while playing, play otherwise.
        val playing = PlaybackService.player?.isPlaying == true
        val icon = Icon.createWithResource(
            context,
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
        )
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent for this request code, and
        // FLAG_IMMUTABLE is needed for PendingIntents on newer Android versions.
        val intent = PendingIntent.getBroadcast(
            context,
            7,
            Intent(context, PipReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val label = if (playing) pipPause else pipPlay
        return RemoteAction(icon, label, label, intent)
    }

    /**
     * Set by onPipChanged and reported as "pip" in snapshots.
     */
    private var inPip = false

    /** The floating window's shape and labels, set by "pipConfig". */
    private var pipW = 16
    /**
     * pipW and pipH are used only as a ratio in pipParams.
     */
    private var pipH = 9
    private var pipPlay = "Play"
    private var pipPause = "Pause"

    /** Whether the player screen wants picture-in-picture. */
    private var pipVideo = false

    /**
     * For example, 0.005 becomes 0.01 and 1.5 becomes 1.0, so a positive value never turns the
     * screen fully dark.
     */
    private fun setBrightness(value: Double) {
        val attributes = activity.window.attributes
        // -1 is the platform's "follow the system" sentinel.
        attributes.screenBrightness =
            if (value < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            else (value.coerceIn(0.01, 1.0)).toFloat()
        activity.window.attributes = attributes
    }

    private fun setVolume(value: Double) {
        val manager = audio()
        // For example, with a maximum of 15 a value of 0.5 gives 7, because toInt truncates. A
        // failure to set the volume is ignored.
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        runCatching {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, (value.coerceIn(0.0, 1.0) * max).toInt(), 0)
        }
    }

    /**
     * The system audio service, looked up on each call.
     */
    private fun audio(): AudioManager =
        context.getSystemService(AudioManager::class.java)!!

    /** A JPEG thumbnail of [path] at [ms], at most [width] pixels wide. */
    private fun thumb(path: String, ms: Long, width: Int): ByteArray? {
        // The retriever is reopened only when the path changes, so repeated thumbnails of one file
        // reuse it. If uriOf returns null, the path stays unset and the next call tries again.
        if (thumbPath != path) {
            releaseThumbReader()
            val source = uriOf(path) ?: return null
            val retriever = MediaMetadataRetriever()
            // Kept before setDataSource, so one that throws is released with the next change or
            // at dispose.
            thumbReader = retriever
            retriever.setDataSource(context, source)
            thumbPath = path
        }
        val reader = thumbReader ?: return null
        // The retriever takes microseconds.
        val at = ms * 1000
        // From API 27 the retriever scales the frame itself; older versions decode the full frame
        // and scale it afterwards.
        val bitmap = if (Build.VERSION.SDK_INT >= 27) {
            val videoWidth = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val videoHeight = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            // Never wider than the video itself.
            val targetWidth = width.coerceAtMost(if (videoWidth > 0) videoWidth else width)
            val targetHeight = if (videoWidth > 0 && videoHeight > 0) {
                (targetWidth.toLong() * videoHeight / videoWidth).toInt().coerceAtLeast(1)
            } else {
                // Without usable video dimensions a 16:9 shape is assumed, so 320 gives 180.
                targetWidth * 9 / 16
            }
            reader.getScaledFrameAtTime(
                at,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                targetWidth,
                targetHeight,
            )
        } else {
            // For example, a 1280x720 frame scaled to 320 wide gives 320x180. The raw frame is
            // recycled only if scaling produced a new bitmap.
            reader.getFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { raw ->
                val height = (width.toLong() * raw.height / raw.width.coerceAtLeast(1)).toInt()
                val scaled = Bitmap.createScaledBitmap(raw, width, height.coerceAtLeast(1), true)
                if (scaled !== raw) raw.recycle()
                scaled
            }
        } ?: return null
        // Compressed at quality 75 and recycled right away, so only the bytes reach Dart.
        return ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it)
            bitmap.recycle()
        }.toByteArray()
    }

    /** Runs [thumb] and replies on the main thread, with null on failure. */
    private fun thumbReply(path: String, ms: Long, width: Int, reply: MethodChannel.Result) {
        // Any failure, including a bad data source, becomes a null reply.
        val bytes = runCatching { thumb(path, ms, width) }.getOrNull()
        activity.runOnUiThread { replyBytes(reply, bytes) }
    }

    /**
     * Clearing thumbPath makes the next thumb call open a new retriever.
     */
    private fun releaseThumbReader() {
        thumbReader?.release()
        thumbReader = null
        thumbPath = null
    }

    /**
     * Saves the frame of [uri] at [ms] as a JPEG named after [name] and hands
     * it to [MediaSaver]. Blocking; runs on its own thread.
     */
    private fun frame(uri: String, ms: Long, name: String): String? {
        // A fresh retriever per call, unlike thumb; OPTION_CLOSEST takes the exact frame, not the
        // nearest sync frame.
        val source = uriOf(uri) ?: return null
        val reader = MediaMetadataRetriever()
        try {
            reader.setDataSource(context, source)
            val bitmap = reader.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: return null
            // Characters not allowed in file names become spaces.
            val safe = name.replace(Regex("""[\\/:*?"<>|]"""), " ").trim().take(80).ifEmpty { "Svid" }
            // The file is written in the cache directory, and saving again under the same name
            // overwrites it.
            val file = File(context.cacheDir, "$safe.jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }
            bitmap.recycle()
            return MediaSaver.publish(context, file)
        } finally {
            // The retriever is released on every path, including the early null returns and
            // exceptions.
            reader.release()
        }
    }

    private fun volume(): Double {
        val streams = audio()
        // The maximum is clamped to at least 1 so the division never divides by zero. For example,
        // 7 of 15 gives about 0.467.
        val max = streams.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return streams.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max
    }

    /**
     * Called from outside with the activity's PiP state, which is then pushed to Dart.
     */
    fun onPipChanged(inPip: Boolean) {
        this.inPip = inPip
        push()
    }

    // Pre-31: entering PiP needs an explicit call. 31+: the auto-enter flag handles it.
    fun onUserLeaveHint() {
        // Only enters when the player screen wants PiP and video is playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        val player = PlaybackService.player ?: return
        if (!pipVideo || !player.isPlaying) return
        enterPip()
    }

    private fun enterPip(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // A refusal by the platform is reported as false instead of throwing.
        return runCatching { activity.enterPictureInPictureMode(pipParams()) }.getOrDefault(false)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun pipParams(): PictureInPictureParams {
        // The platform accepts aspect ratios between 1:2.39 and 2.39:1.
        val ratio = (pipW.toDouble() / (if (pipH < 1) 1 else pipH)).coerceIn(1 / 2.39, 2.39)
        return PictureInPictureParams.Builder().apply {
            setAspectRatio(Rational((ratio * 1000).toInt(), 1000))
            setActions(listOf(pipAction()))
            // On 31+ the system enters PiP automatically when the user leaves, but only while
            // pipVideo is set.
            if (Build.VERSION.SDK_INT >= 31) setAutoEnterEnabled(pipVideo)
        }.build()
    }

    private fun updatePip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Failures are ignored, so stale params stay in effect.
        runCatching { activity.setPictureInPictureParams(pipParams()) }
    }

    // Set until Dart answers "openScreen" or reads it via "takeOpenRequest".
    private var openRequested = false

    fun requestOpen() {
        // The flag is cleared only when Dart answers successfully; an error or a missing handler
        // leaves it for takeOpenRequest.
        openRequested = true
        channel.invokeMethod(
            "openScreen",
            null,
            object : MethodChannel.Result {
                override fun success(result: Any?) { openRequested = false }
                override fun error(code: String, message: String?, details: Any?) {}
                override fun notImplemented() {}
            },
        )
    }

    private fun push() {
        // Does nothing without a player or a listener, and otherwise always sends the full
        // snapshot, never a diff.
        val player = PlaybackService.player ?: return
        val sink = sink ?: return
        sink.success(snapshot(player))
    }

    companion object {
        /** The "frame" reply: the saved path, or null. */
        @JvmStatic
        fun replyString(reply: MethodChannel.Result, saved: String?) = reply.success(saved)

        /** The "thumb" reply: the JPEG bytes, or null. */
        @JvmStatic
        fun replyBytes(reply: MethodChannel.Result, bytes: ByteArray?) = reply.success(bytes)
    }
}
