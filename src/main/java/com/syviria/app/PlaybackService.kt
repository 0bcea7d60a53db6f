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

import I2.D0_2

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager

import com.google.common.util.concurrent.ListenableFuture

import com.syviria.app.newpipe.Save4kMediaSourceFactory

import h0.K_2
import h0.X_2
import h0.Z_2
import h0.b0_2
import h0.e_2

import java.io.File

import k0.J_2

import o0.E_2
import o0.k0_2

import q1.V1
import q1.b1_2
import q1.n0_2
import q1.p0_2
import q1.s0_2
import q1.v0_2

import T2.O_2

import y.o_2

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
class PlaybackService : b1_2() {
    /**
     * Created once in onCreate and returned by onGetSession; onDestroy releases its player and
     * sets it back to null.
     */
    private var session: v0_2? = null
    /**
     * Main-thread handler that runs saver; the companion keeps its own main handler for the sleep
     * timer.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Removes the cached "test-yt-403" file.
    private fun deleteTestYtFile(): Boolean = File(cacheDir, "test-yt-403").delete()

    override fun onCreate() {
        super.onCreate()

        // Every builder assignment below follows a G1.b_2.t call on !builder.C, and C is set true
        // only after all fields, right before E_2 receives the builder, so new settings belong
        // before that point.
        val builder = o0.l(this)
        val factory = Save4kMediaSourceFactory(this)
        G1.b_2.t(!builder.C)
        builder.d = androidx.media3.exoplayer.source.o_2(factory, 2)
        G1.b_2.t(!builder.C)
        builder.k = 2
        builder.l = true
        // 10 s seek steps.
        G1.b_2.t(!builder.C)
        builder.r = 10000L
        G1.b_2.t(!builder.C)
        builder.s = 10000L
        G1.b_2.t(!builder.C)
        builder.m = true
        // Audio attributes, with audio focus handled by the player.
        val attributes = e_2(3, 0, 1, 1, 0, false, true)
        G1.b_2.t(!builder.C)
        builder.i = attributes
        builder.j = true
        G1.b_2.t(!builder.C)
        builder.C = true
        val player = E_2(builder)

        // The listener uses saver, which is declared further down; as an instance property it is
        // initialized at construction, before onCreate runs.
        player.J.a(object : Z_2 {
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
                mediaItem: K_2?,
                reason: Int,
            ) {
                // Every transition clears the A-B loop, so loop points set on one item never carry
                // over to the next.
                setLoop(-1L, -1L)
                if (reason == 1) {
                    // The previous item played to its end: forget its position.
                    val window = player.d1()
                    if (window == -1) return
                    val finished = player.q0().getWindow(
                        window,
                        player.x as h0.k0_2,
                    ).c.a
                    // With its entry removed, positionOf returns 0 for that id.
                    forget(this@PlaybackService, finished)
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == 4) {
                    // The last item finished, so the next launch starts at its beginning
                    // rather than right back at the very end.
                    val item = player.J0() ?: return
                    forget(this@PlaybackService, item.a)
                }
            }

            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: Int,
            ) {
                // Paused at the end of the media item.
                if (reason == 5) {
                    // sleepEndOfItem is set only by a negative setSleep; setSleep(0) clears it and
                    // resets exo.l0 if it was set, so the following item plays on.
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

        val sessionBuilder = n0_2(this, player)
        val sdk = Build.VERSION.SDK_INT
        // PendingIntent.isActivity exists only from API 31, so the check on it is limited to those
        // versions.
        if (sdk >= 31) {
            G1.b_2.i(pi.isActivity)
        }
        sessionBuilder.e = pi
        sessionBuilder.d = object : p0_2 {
            // Every player command request gets 0 without the command being inspected.
            override fun onPlayerCommandRequest(
                session: v0_2,
                controller: s0_2,
                playerCommand: Int,
            ): Int = 0

            override fun onPostConnect(session: v0_2, controller: s0_2) = Unit

            override fun onDisconnected(session: v0_2, controller: s0_2) = Unit

            override fun onPlayerInteractionFinished(session: v0_2, controller: s0_2, commands: X_2) =
                Unit

            override fun onAddMediaItems(
                mediaSession: v0_2,
                controller: s0_2,
                mediaItems: MutableList<K_2>,
            ): ListenableFuture<MutableList<K_2>> = O_2.d(
                // Items without a playable URI take the one they carry in `f`.
                mediaItems
                    .map {
                        // Example: an item with b null and a URI in f.a is rebuilt through it.a()
                        // with b set to that URI; an item that already has b, or has no URI in f,
                        // passes through unchanged.
                        val uri = it.f.a
                        if (it.b == null && uri != null) {
                            it.a().apply { b = uri }.a()
                        } else {
                            it
                        }
                    }
                    .toMutableList(),
            )

            // Returns false for every media-button intent, so this callback never claims one.
            override fun onMediaButtonEvent(
                session: v0_2,
                controllerInfo: s0_2,
                intent: Intent,
            ): Boolean = false
        }
        G1.b_2.t(!sessionBuilder.n)
        sessionBuilder.n = true

        // Bitmap loading for the session's artwork.
        val context = sessionBuilder.a
        // Example: on API 26 at density 3, 320 dp is 960 px, so bitmapSize is at least 960 and a
        // freshly built loader gets y = 2*960-1 = 1919.
        var bitmapSize = q1.D0_2.F.get() as Int
        if (sdk < 27) {
            bitmapSize = Math.max(
                bitmapSize,
                TypedValue.applyDimension(1, 320.0f, context.resources.displayMetrics).toInt(),
            )
        }
        // A base loader is built only when the builder has none; either way it is then wrapped in
        // cachedLoader.
        if (sessionBuilder.h == null) {
            val loader = B0.m_2(context, 12, 0.toByte())
            loader.y = bitmapSize * 2 - 1
            sessionBuilder.h = m0.i_2(loader)
        }
        val cachedLoader = B0.m_2(sessionBuilder.h, bitmapSize, 14)
        sessionBuilder.h = cachedLoader
        // Only API 29 gets the display-derived limits layer; the limits are computed once and
        // stored in the shared n0_2.o cache for later builders.
        if (sdk == 29) {
            val limitsCache = n0_2.o
            var limits = limitsCache.get() as S2.a_2?
            if (limits == null) {
                // Size limits from the display, in both orientations.
                val display = context.getSystemService(WindowManager::class.java).defaultDisplay
                val size = Point()
                display.getSize(size)
                val realSize = Point()
                display.getRealSize(realSize)
                val height = realSize.y
                val width = realSize.x
                // rotated swaps width and height but keeps the same inset: real 1080x2400 with
                // usable 1080x2280 gives (2400-0, 1080-120) = (2400, 960).
                val rotated = Point(height - (width - size.x), width - (height - size.y))
                // A sixth of the longer usable side for each orientation; the example above gives
                // 380 and 400.
                val sides = intArrayOf(
                    Math.max(size.x / 6, size.y / 6),
                    Math.max(rotated.x / 6, rotated.y / 6),
                )
                limits = S2.a_2(2, sides)
                limitsCache.set(limits)
            }
            sessionBuilder.h = V1(cachedLoader, 0, limits)
        }
        // This outermost wrapper is applied on every API level, after the optional limits layer.
        sessionBuilder.h = r1.N_2(sessionBuilder.h, 29)

        session = v0_2(
            sessionBuilder.a,
            sessionBuilder.c,
            sessionBuilder.b,
            sessionBuilder.e,
            sessionBuilder.j,
            sessionBuilder.k,
            sessionBuilder.l,
            sessionBuilder.d,
            sessionBuilder.f,
            sessionBuilder.g,
            sessionBuilder.h,
            sessionBuilder.i,
            sessionBuilder.m,
        )
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // super runs before the check, so whatever the base class does with the intent has already
        // happened when K0() is read.
        super.onStartCommand(intent, flags, startId)

        if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A media button started the service with nothing loaded: leave the
                // foreground state again right away.
                val player = player
                if (player != null && (player as D0_2).K0() == 0) {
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
        J_2.p(nm, getString(2131689534))
        val terminal = o_2(
            this,
            CHANNEL_ID,
        ).apply {
            w.icon = R.drawable.player
            s = -1
            c(8, true)
        }.a()
        // An IllegalStateException is only logged; the finally block still calls
        // stopSelf(startId), which stops the service only if startId is the latest start request.
        try {
            J_2.Y(this, BUTTON_START_ID, terminal)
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
        val player = session?.a()
        if (player != null && player.o() && player.K0() != 0 && player.d() != 4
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
    override fun onGetSession(controllerInfo: s0_2): v0_2? = session

    override fun onDestroy() {
        // Teardown order: stop periodic saving and the sleep timer, and cancel the loop message
        // while the companion player is still set; then save the position and release.
        handler.removeCallbacks(saver)
        setSleep(0L)
        setLoop(-1L, -1L)
        session?.let {
            val p = it.a()
            savePosition(p)
            it.a().release()

            try {
                // The entry is removed from v0_2.d under the v0_2.c lock; any exception is
                // swallowed so the fields below are always cleared.
                synchronized(v0_2.c) {
                    v0_2.d.remove(it.a.i)
                }
                it.a.t()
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
    private fun savePosition(player: b0_2) {
        val item = player.J0() ?: return
        val id = item.a ?: return
        if (id.isEmpty()) return
        // An ended item is left alone.
        if (player.d() == 4) return
        if (player.T0()) {
            forget(this, id)
            return
        }
        // Example with the 5 s margins: position 3000 is forgotten; with duration 600000, position
        // 597000 is forgotten because 3000 remain; position 120000 is stored; an unknown duration
        // applies only the start margin.
        val position = player.H0()
        val duration = player.duration
        // -9223372036854775807 marks an unknown duration.
        if (position < 5000 || (
            duration != -9223372036854775807L && duration - position <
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
        var player: o0.n_2? = null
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
            player?.let { (it as D0_2).pause() }
            sleepAt = 0L
        }

        /**
         * Kept so the next setLoop can cancel it; at most one loop message exists at a time.
         */
        private var loopMessage: k0_2? =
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
                synchronized(pending) {
                    G1.b_2.t(pending.j)
                    pending.k = true
                    pending.a(false)
                }
            }
            loopMessage = null
            loopA = -1L
            loopB = -1L
            val player = player ?: return
            if (a < 0 || b <= a) return // A/B not set yet
            loopA = a
            loopB = b

            // A message at B that seeks back to A, delivered on the main thread.
            val exo = player as E_2
            exo.Q1()
            val message = exo.v1 { _, _ -> (player as D0_2).m1(a, 5) }
            G1.b_2.t(!message.j)
            message.h = b
            G1.b_2.t(!message.j)
            message.i = false
            val mainLooper = Looper.getMainLooper()
            G1.b_2.t(!message.j)
            // Delivery on the main looper runs the seek on the same thread as this class's other
            // player calls.
            message.f = mainLooper
            message.b()
            loopMessage = message

            // Start inside the loop.
            val cur = exo.H0()
            // Example: with a loop of 30000-45000, a player at 50000 jumps to 30000 at once, and a
            // player at 40000 stays where it is.
            if (a > cur || cur > b) {
                (player as D0_2).m1(a, 5)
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
                val exo = it as E_2
                exo.Q1()
                // exo.l0 is flipped and the b(23, ...) message sent only when the value actually
                // changes.
                if (exo.l0) {
                    exo.l0 = false
                    exo.I.D.b(23, 0, 0).b()
                }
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
                    val exo = it as E_2
                    exo.Q1()
                    if (!exo.l0) {
                        exo.l0 = true
                        exo.I.D.b(23, 1, 0).b()
                    }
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
