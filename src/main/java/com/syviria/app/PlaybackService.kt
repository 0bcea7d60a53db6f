/*
 * Runs playback inside a media-session service. onCreate builds one player with a custom
 * media-source factory and 10 s seek steps, and attaches a listener to it. It then publishes the
 * player in the companion's player field and wraps it in a session with a notification intent into
 * MainActivity and a layered artwork loader. The listener ties player events to shared state:
 * while the player is playing, saver writes the position every 5 s, a pause saves once, and item
 * transitions clear the A-B loop and forget finished items. The sleep timer, the A-B loop and
 * saved positions live in the companion, so other code can call setSleep, setLoop, positionOf and
 * forget without a service instance.
 */
package com.syviria.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import com.syviria.app.newpipe.Save4kMediaSourceFactory

import java.io.File

/**
 * Svid's background audio (and video) engine as a media session service.
 *
 * It owns its own player and media session, so playback and the media notification's
 * transport controls live in this Service rather than in the UI.
 *
 * Positions are saved directly in the `svid_player_positions` [SharedPreferences] file,
 * keyed by media id.
 *
 * The sleep timer and A-B loop are also owned here.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Created once in onCreate and returned by onGetSession; onDestroy releases its player and
     * sets it back to null.
     */
    private var session: MediaSession? = null
    /**
     * Main-thread handler that runs saver; the companion keeps its own main handler for the sleep
     * timer.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Removes the cached "test-yt-403" file.
    private fun deleteTestYtFile(): Boolean = File(cacheDir, "test-yt-403").delete()

    override fun onCreate() {
        super.onCreate()

        // Every setter below must come before build(), which rejects later settings, so new
        // settings belong before that point.
        val builder = ExoPlayer.Builder(this)
        val factory = Save4kMediaSourceFactory(this)
        builder.setMediaSourceFactory(factory)
        builder.setWakeMode(C.WAKE_MODE_NETWORK)
        // 10 s seek steps.
        builder.setSeekBackIncrementMs(10000L)
        builder.setSeekForwardIncrementMs(10000L)
        builder.setHandleAudioBecomingNoisy(true)
        // Audio attributes, with audio focus handled by the player.
        val attributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build()
        builder.setAudioAttributes(attributes, true)
        val player = builder.build()

        // The listener uses saver, which is declared further down; as an instance property it is
        // initialized at construction, before onCreate runs.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Cancelling first keeps at most one saver chain pending, however often the
                // playing state flips.
                handler.removeCallbacks(saver)

                if (!isPlaying) {
                    // A pause saves at once, while resuming schedules the first periodic save 5 s
                    // later; saver re-posts itself from then on.
                    savePosition(player)
                } else {
                    handler.postDelayed(saver, 5000)
                }
            }

            override fun onMediaItemTransition(
                mediaItem: MediaItem?,
                reason: Int,
            ) {
                // Every transition clears the A-B loop, so loop points set on one item never carry
                // over to the next.
                setLoop(-1L, -1L)
                if (reason == 1) {
                    // The previous item played to its end: forget its position.
                    val window = player.previousMediaItemIndex
                    if (window == C.INDEX_UNSET) return
                    val finished = player.currentTimeline.getWindow(
                        window,
                        Timeline.Window(),
                    ).mediaItem.mediaId
                    // With its entry removed, positionOf returns 0 for that id.
                    forget(this@PlaybackService, finished)
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == 4) {
                    // The last item finished, so the next launch starts at its beginning
                    // rather than right back at the very end.
                    val item = player.currentMediaItem ?: return
                    forget(this@PlaybackService, item.mediaId)
                }
            }

            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: Int,
            ) {
                // Paused at the end of the media item.
                if (reason == 5) {
                    // sleepEndOfItem is set only by a negative setSleep; setSleep(0) clears it and
                    // turns pauseAtEndOfMediaItems off, so the following item plays on.
                    if (sleepEndOfItem) {
                        setSleep(
                            0L,
                        )
                    }
                }
            }
        })
        // Published only after the listener is attached, so setLoop, setSleep and saver can reach
        // the player from static code; onDestroy sets it back to null.
        PlaybackService.player = player

        // The notification's content intent, pointing at our own Activity.
        val activityIntent = Intent(
            this,
            MainActivity::class.java,
        ).setAction(
            ACTION_OPEN_PLAYER,
        ).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT updates the extras of an existing intent with request code 0.
        val pi = PendingIntent.getActivity(
            this,
            0,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val sessionBuilder = MediaSession.Builder(this, player)
        // setSessionActivity checks PendingIntent.isActivity, which exists only from API 31.
        sessionBuilder.setSessionActivity(pi)
        sessionBuilder.setCallback(object : MediaSession.Callback {
            // Every player command request gets 0 without the command being inspected.
            @Deprecated("Deprecated in Java")
            override fun onPlayerCommandRequest(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                playerCommand: Int,
            ): Int = 0

            override fun onPostConnect(session: MediaSession, controller: MediaSession.ControllerInfo) = Unit

            override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) = Unit

            override fun onPlayerInteractionFinished(session: MediaSession, controller: MediaSession.ControllerInfo, commands: Player.Commands) =
                Unit

            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
            ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                // Items without a playable URI take the one they carry in their request metadata.
                mediaItems
                    .map {
                        // Example: an item with no localConfiguration and a requestMetadata.mediaUri
                        // is rebuilt with that URI; an item that already has a localConfiguration,
                        // or has no mediaUri, passes through unchanged.
                        val uri = it.requestMetadata.mediaUri
                        if (it.localConfiguration == null && uri != null) {
                            it.buildUpon().setUri(uri).build()
                        } else {
                            it
                        }
                    }
                    .toMutableList(),
            )

            // Returns false for every media-button intent, so this callback never claims one.
            override fun onMediaButtonEvent(
                session: MediaSession,
                controllerInfo: MediaSession.ControllerInfo,
                intent: Intent,
            ): Boolean = false
        })
        // build() adds the session's layered artwork loader.
        session = sessionBuilder.build()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // super runs before the check, so whatever the base class does with the intent has already
        // happened when mediaItemCount is read.
        super.onStartCommand(intent, flags, startId)

        if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A media button started the service with nothing loaded: leave the
                // foreground state again right away.
                val player = player
                if (player != null && player.mediaItemCount == 0) {
                    settleButtonStart(startId)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun settleButtonStart(startId: Int) {
        val nm = getSystemService(NotificationManager::class.java)
        // A stub notification is posted to satisfy the foreground start, then removed.
        Util.ensureNotificationChannel(nm, CHANNEL_ID, getString(2131689534))
        val terminal = NotificationCompat.Builder(
            this,
            CHANNEL_ID,
        ).apply {
            setSmallIcon(R.drawable.player)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setOnlyAlertOnce(true)
        }.build()
        // An IllegalStateException is only logged; the finally block still calls
        // stopSelf(startId), which stops the service only if startId is the latest start request.
        try {
            Util.setForegroundServiceNotification(
                this, BUTTON_START_ID, terminal,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, "mediaPlayback",
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "button start not settled in the foreground ($e)")
        } finally {
            stopSelf(startId)
        }
    }

    /**
     * The service stays only if the session's player passes all four checks; otherwise the
     * position is saved before stopSelf so it outlives the shutdown.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        if (player != null && player.playWhenReady && player.mediaItemCount != 0 &&
            player.playbackState != Player.STATE_ENDED
        ) {
            // The user left with something actually playing: keep going.
            return
        }
        player?.let { savePosition(it) }
        stopSelf()
    }

    /**
     * Every controller gets the same session, or null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Teardown order: stop periodic saving and the sleep timer, and cancel the loop message
        // while the companion player is still set; then save the position and release.
        handler.removeCallbacks(saver)
        setSleep(0L)
        setLoop(-1L, -1L)
        session?.let {
            val p = it.player
            savePosition(p)
            it.player.release()

            try {
                // Any exception while releasing the session is swallowed so the fields below are
                // always cleared.
                it.release()
            } catch (_: Exception) {
            }
        }
        session = null
        // Once this is null, setLoop returns after clearing and setSleep skips its player steps.
        player = null
        dartQueue = null
        super.onDestroy()
    }

    /**
     * Records [player]'s position under its media id, or forgets it when the item is
     * an ad or the position is within 5 s of either end.
     */
    private fun savePosition(player: Player) {
        val item = player.currentMediaItem ?: return
        val id = item.mediaId ?: return
        if (id.isEmpty()) return
        // An ended item is left alone.
        if (player.playbackState == Player.STATE_ENDED) return
        if (player.isPlayingAd) {
            forget(this, id)
            return
        }
        // Example with the 5 s margins: position 3000 is forgotten; with duration 600000, position
        // 597000 is forgotten because 3000 remain; position 120000 is stored; an unknown duration
        // applies only the start margin.
        val position = player.currentPosition
        val duration = player.duration
        // C.TIME_UNSET (-9223372036854775807) marks an unknown duration.
        if (position < 5000 || (
            duration != C.TIME_UNSET && duration - position <
                5000
            )
        ) {
            forget(this, id)
            return
        }
        // apply writes asynchronously, which keeps the 5 s save loop off disk waits.
        prefs(this).edit().putLong(id, position).apply()
    }

    /**
     * Re-posts itself every 5 s until onIsPlayingChanged or onDestroy removes it, and reads the
     * companion player on each run.
     */
    private val saver = object : Runnable {
        override fun run() {
            player?.let { savePosition(it) }
            handler.postDelayed(
                this,
                5000,
            )
        }
    }

    companion object {
        const val ACTION_OPEN_PLAYER = "com.syviria.app.OPEN_PLAYER"
        private const val TAG = "PlaybackService"
        private const val CHANNEL_ID = "default_channel_id"

        // Id of the stub notification posted when a media-button start is settled.
        private const val BUTTON_START_ID = 4202

        /**
         * Volatile so other threads see the latest instance; only this class can assign it.
         */
        @Volatile
        var player: ExoPlayer? = null
            private set

        /** Dart's last-known playback queue. */
        @Volatile
        var dartQueue: String? = null

        /**
         * Main-looper handler for sleeper that does not depend on any service instance.
         */
        private val main = Handler(Looper.getMainLooper())

        // Pauses when the sleep timer runs out.
        private val sleeper = Runnable {
            // Only pauses; resetting sleepAt to 0 shows readers that no timer is running.
            player?.pause()
            sleepAt = 0L
        }

        /**
         * Kept so the next setLoop can cancel it; at most one loop message exists at a time.
         */
        private var loopMessage: PlayerMessage? =
            null

        /**
         * An elapsedRealtime deadline, or 0 when no timed sleep is pending.
         */
        @Volatile
        var sleepAt = 0L
            private set

        @Volatile
        var sleepEndOfItem = false
            private set

        /**
         * -1 in loopA and loopB means no loop; the two are set together, and only when b > a >= 0.
         */
        @Volatile
        var loopA = -1L
            private set

        @Volatile
        var loopB = -1L
            private set

        /**
         * Always cancels the earlier message and clears loopA/loopB first, so setLoop(-1, -1) just
         * ends the loop. Example: setLoop(30000, 45000) posts a message at 45000 that seeks to
         * 30000, while setLoop(45000, 30000) only clears.
         */
        fun setLoop(a: Long, b: Long) {
            val pending = loopMessage
            if (pending != null) {
                pending.cancel()
            }
            loopMessage = null
            loopA = -1L
            loopB = -1L
            val player = player ?: return
            if (a < 0 || b <= a) return // A/B not set yet
            loopA = a
            loopB = b

            // A message at B that seeks back to A, delivered on the main thread.
            val exo = player
            val message = exo.createMessage { _, _ -> player.seekTo(a) }
            message.setPosition(b)
            message.setDeleteAfterDelivery(false)
            val mainLooper = Looper.getMainLooper()
            // Delivery on the main looper runs the seek on the same thread as this class's other
            // player calls.
            message.setLooper(mainLooper)
            message.send()
            loopMessage = message

            // Start inside the loop.
            val cur = exo.currentPosition
            // Example: with a loop of 30000-45000, a player at 50000 jumps to 30000 at once, and a
            // player at 40000 stays where it is.
            if (a > cur || cur > b) {
                player.seekTo(a)
            }
        }

        /**
         * Every call resets all sleep state first: 0 cancels, a positive ms sets a deadline and a
         * negative ms waits for the end of the item.
         */
        fun setSleep(ms: Long) {
            main.removeCallbacks(sleeper)
            sleepAt = 0L
            sleepEndOfItem = false
            player?.let {
                // The player acts only when the value actually changes.
                it.pauseAtEndOfMediaItems = false
            }
            if (ms > 0) {
                // Arbitrary timer
                sleepAt = SystemClock.elapsedRealtime() + ms
                main.postDelayed(
                    sleeper,
                    ms,
                )
            } else if (ms < 0) {
                // Stop at the end of the current item.
                sleepEndOfItem = true
                player?.let {
                    it.pauseAtEndOfMediaItems = true
                }
            }
        }

        // Saved positions, keyed by media id.
        private const val PREFS_FILE = "svid_player_positions"

        /**
         * All position helpers share this one private preferences file.
         */
        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

        /**
         * Returns 0 for an id with no entry, the same as a forgotten position.
         */
        fun positionOf(context: Context, id: String): Long =
            prefs(context).getLong(id, 0L)

        /**
         * Example: with {a=10000} saved, places {a=20000, b=5000, c=0} adds only b=5000, since a
         * already has a position and c is not positive; a single apply writes all additions.
         */
        fun keepIfNew(context: Context, places: Map<String, Long>) {
            val prefs = prefs(context)
            val editor = prefs.edit()
            for ((id, pos) in places) { // Only ids without a saved position take the given one
                if (!prefs.contains(id) && pos > 0L) editor.putLong(id, pos)
            }
            editor.apply()
        }

        /**
         * Entries whose value is not a Long are left out of the result.
         */
        fun allPositions(context: Context): Map<String, Long> =
            prefs(context).all.mapNotNull { (k, v) ->
                (v as? Long)?.let { k to it }
            }.toMap()

        /**
         * Drops [id]'s saved position, so the next launch starts it from the beginning.
         */
        fun forget(context: Context, id: String) {
            // Removing an id that has no entry leaves the file unchanged.
            prefs(context).edit().remove(id).apply()
        }
    }
}
