/*
 * Stand-ins for media3 session internals: MediaControllerStub's ControllerTask, IMediaSession
 * (asBinder, onControllerResult), ConnectionState, CommandButton, SessionCommand,
 * SessionPositionInfo, PlayerInfo, MediaUtils, PlayerWrapper, MediaSessionImpl with its
 * RemoteControllerTask, and SessionResult.
 */
package androidx.media3.session

import android.app.PendingIntent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class MediaControllerStub {
    interface ControllerTask { fun run(controller: MediaControllerImplBase) }
}

interface IMediaSession {
    fun asBinder(): IBinder

    @Throws(RemoteException::class)
    fun onControllerResult(caller: Any?, sequence: Int, sessionResult: Bundle)
}

/** What a session answers a controller on connecting. */
class ConnectionState(@JvmField val sessionBinder: IMediaSession) {
    @JvmField var libraryVersion = 0
    @JvmField var sessionInterfaceVersion = 0
    @JvmField var sessionActivity: PendingIntent? = null
    @JvmField var sessionCommands: Any? = null
    @JvmField var playerCommandsFromSession: Set<Int> = emptySet()
    @JvmField var playerCommandsFromPlayer: Set<Int> = emptySet()
    @JvmField var tokenExtras: Bundle = Bundle.EMPTY
    @JvmField var sessionExtras: Bundle = Bundle.EMPTY
    @JvmField var playerInfo = PlayerInfo(SessionPositionInfo(0, 0))
    @JvmField var customLayout: ImmutableList<*> = ImmutableList.of<Any>()
    @JvmField var mediaButtonPreferences: ImmutableList<*> = ImmutableList.of<Any>()
    @JvmField var platformToken: android.media.session.MediaSession.Token? = null
    @JvmField var commandButtonsForMediaItems: List<*> = emptyList<Any>()
    @JvmField var packageNameOverride: String? = null
}

class CommandButton(@JvmField val sessionCommand: SessionCommand?)

/** commandCode 0 is COMMAND_CODE_CUSTOM, named by customAction. */
class SessionCommand(@JvmField val commandCode: Int, @JvmField val customAction: String)

/** eventTimeMs: event time; periodIndex: the period the position is in. */
class SessionPositionInfo(@JvmField val eventTimeMs: Long, @JvmField val periodIndex: Int)

/** sessionPositionInfo is the session position; copyWithSessionPositionInfo copies it with a new one. */
class PlayerInfo(@JvmField val sessionPositionInfo: SessionPositionInfo) {
    fun copyWithSessionPositionInfo(position: SessionPositionInfo) = PlayerInfo(position)
}

object MediaUtils {
    @JvmStatic
    fun areSessionPositionInfosInSamePeriodOrAd(a: SessionPositionInfo, b: SessionPositionInfo) =
        a.periodIndex == b.periodIndex
}

class PlayerWrapper {
    @JvmField var items: List<*> = emptyList<Any>()
    @JvmField var startIndex = 0
    @JvmField var startPositionMs = 0L
}

/** results keeps the results sent to controllers. */
class MediaSessionImpl(@JvmField val callback: MediaSession.Callback, @JvmField val instance: MediaSession?) {
    @JvmField val playerWrapper = PlayerWrapper()
    @JvmField val results = ArrayList<Pair<Int, SessionResult>>()
    @JvmField @Volatile var released = false
    private val looper = Looper.myLooper()

    fun isReleased() = released

    fun verifyApplicationThread() =
        check(Looper.myLooper() == looper) { "Player callback method is called from a wrong thread" }

    /** Sets the items on the player. */
    fun onSetMediaItemsOnHandler(
        controller: MediaSession.ControllerInfo?,
        items: List<*>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<SessionResult> {
        // The items are only stored on the wrapper and success is answered at once, while media3
        // sets them on the player.
        playerWrapper.items = items
        playerWrapper.startIndex = startIndex
        playerWrapper.startPositionMs = startPositionMs
        return Futures.immediateFuture(SessionResult(0))
    }

    fun resolveControllerInfoForCallback(controller: MediaSession.ControllerInfo?): MediaSession.ControllerInfo? =
        controller

    interface RemoteControllerTask {
        @Throws(RemoteException::class)
        fun run(controller: MediaSession.ControllerCb, seq: Int)
    }
}

class SessionResult(@JvmField val resultCode: Int) {
    fun toBundle() = Bundle().apply { putInt("resultCode", resultCode) }

    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_INFO_SKIPPED = 1
        const val RESULT_ERROR_UNKNOWN = -1
    }
}
