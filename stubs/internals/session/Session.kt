/*
 * Stand-ins for media3 session internals under the names MultiTaskRunner gives them:
 * IMediaController (ConnectionCallback), SessionUtil (ConnectionHelper), MediaSessionStub
 * (ConnectionManager: pending and connected controllers, its thread), SessionCommand
 * (CustomCommand), MediaItemPlayerTask (EventDispatcher), MediaSessionServiceLegacyStub
 * (LegacyHandler), MediaSessionLegacyStub (LegacyStub: its compat session, setQueue),
 * LegacyConversions (MediaConverters), MediaNotificationManager's controller listener
 * (ServiceBinding), MediaNotificationManager (ServiceConnector with its service), MediaSessionImpl
 * (SessionCore), MediaController (SessionStub) and the custom-command lambda (SessionTask).
 */
package session

import android.graphics.Bitmap
import android.media.MediaDescription
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaSessionImpl
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import compat.CompatCaller
import compat.QueueEntry
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

fun interface ConnectionCallback { fun onDisconnected(sequence: Int) }

object ConnectionHelper {
    /** disconnectIMediaController. */
    @JvmStatic
    fun notifyDisconnected(callback: ConnectionCallback?) {
        callback?.onDisconnected(0)
    }
}

class ConnectionManager(@JvmField val handler: Handler) {
    @JvmField val pending = CopyOnWriteArraySet<Any?>()
    @JvmField val connected = CopyOnWriteArraySet<Any?>()
}

class CustomCommand(@JvmField val action: String, @JvmField val extras: Bundle)

fun interface EventDispatcher { fun dispatch(player: Any?, controller: Any?, items: List<*>) }

class LegacyHandler(@JvmField val core: SessionCore, @JvmField val commandHandler: CommandHandler) {
    fun interface CommandHandler {
        fun dispatchCommand(caller: CompatCaller, controller: Any?, action: String, extras: Bundle)
    }
}

class LegacyStub(@JvmField val compatSession: MediaSession) {
    companion object {
        @JvmStatic
        fun setQueue(session: MediaSession, queue: List<QueueEntry>?) = session.setQueue(queue?.map { it.item })
    }
}

object MediaConverters {
    /** convertToMediaDescriptionCompat: the item's description, with the artwork. */
    @JvmStatic
    fun toDescription(item: Any?, artwork: Bitmap?): MediaDescription =
        MediaDescription.Builder().setMediaId(item?.toString()).setIconBitmap(artwork).build()
}

class ServiceBinding(@JvmField val service: ServiceConnector.Service, @JvmField val session: Any?)

class ServiceConnector(@JvmField val executor: Executor, @JvmField val service: Service) {
    /** shouldShowNotification: the session is one the service has. */
    fun needsNotificationUpdate(session: Any?) = session in service.sessions

    /** MediaSessionService: its sessions, and the sessions whose notification was updated. */
    class Service {
        @JvmField val sessions = CopyOnWriteArraySet<Any?>()
        @JvmField val updated = CopyOnWriteArrayList<Any?>()

        fun removeSession(session: Any?) {
            sessions.remove(session)
        }

        fun onUpdateNotificationInternal(session: Any?, startInForegroundRequired: Boolean) {
            updated.add(session)
        }
    }
}

class SessionCore(@JvmField val callbackTarget: Any?) {
    @JvmField @Volatile var released = false
    private val looper = Looper.myLooper()

    fun isReleased() = released

    /** verifyApplicationThread. */
    fun checkThread() = check(Looper.myLooper() == looper) { "Player callback method is called from a wrong thread" }

    /** dispatchRemoteControllerTaskInternal: runs the task on the controller's callback. */
    fun resolve(controller: Any?, task: MediaSessionImpl.RemoteControllerTask): ListenableFuture<SessionResult> {
        (controller as? androidx.media3.session.MediaSession.ControllerCb)?.let { task.run(it, 0) }
        return Futures.immediateFuture(SessionResult(0))
    }

    /** onConnectOnHandler: the controller is accepted. */
    fun fetchAsync(controller: Any?): ListenableFuture<Any?> = Futures.immediateFuture(controller)
}

class SessionStub {
    @JvmField val listeners = CopyOnWriteArrayList<ServiceBinding>()
    @JvmField val customCommands = CopyOnWriteArrayList<Pair<String, Bundle>>()

    fun connect(binding: ServiceBinding) {
        listeners.add(binding)
    }
}

class SessionTask(
    private val connector: ServiceConnector,
    private val controller: SessionStub,
    private val action: String,
    private val extras: Bundle
) : Runnable {
    override fun run() {
        controller.customCommands.add(action to extras)
    }
}
