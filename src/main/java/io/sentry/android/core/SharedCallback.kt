/*
 * Bundles many unrelated callbacks into one object: each constructor stores a single captured
 * value in target together with a selector in kind, and every interface method switches on kind,
 * casts target to the type that branch expects and runs that branch's work. The branches cover
 * applying a media controller connection result, dispatching session commands, notifying player
 * listeners, adding up playback statistics, updating Sentry scope state (session start, replay id,
 * screen name) and building the breadcrumb queue of the scope cache. Nothing is shared between
 * calls except target. Callers must pair each kind with a target of the matching type, because a
 * mismatch fails at the cast with ClassCastException.
 */
package io.sentry.android.core

import android.app.PendingIntent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException

import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.Rating
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Log
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.ts.SeiReader
import androidx.media3.session.CommandButton
import androidx.media3.session.ConnectionState
import androidx.media3.session.MediaControllerImplBase
import androidx.media3.session.MediaControllerStub
import androidx.media3.session.MediaSession.ControllerCb
import androidx.media3.session.MediaSession.ControllerInfo
import androidx.media3.session.MediaSessionImpl
import androidx.media3.session.MediaSessionStub
import androidx.media3.session.MediaUtils
import androidx.media3.session.PlayerWrapper
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionPositionInfo
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken

import app.player.PlayerListener

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskImpl
import com.google.android.gms.tasks.Tasks
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import io.sentry.IScope
import io.sentry.IScopeObserver
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.SentryLevel
import io.sentry.SpanContext
import io.sentry.SpanId
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BaseCaptureStrategy
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.OnChangeRunnable
import io.sentry.android.replay.capture.OnChangeTask
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.android.replay.util.submitSafely
import io.sentry.cache.BreadcrumbsConverter
import io.sentry.cache.CacheStrategy
import io.sentry.cache.CacheUtils
import io.sentry.cache.PersistingScopeObserver
import io.sentry.cache.tape.EmptyObjectQueue
import io.sentry.cache.tape.FileObjectQueue
import io.sentry.cache.tape.ObjectQueue
import io.sentry.cache.tape.QueueFile
import io.sentry.protocol.SentryId
import io.sentry.r1_2
import io.sentry.util.LazyEvaluator

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

import o0.p0_2

/**
 * Callback shared by several call sites: [kind] selects the behaviour of each method
 * and [target] holds the captured value it works on.
 */
class SharedCallback(@JvmField val target: Any?, @JvmField val kind: Int) : ScopeCallback, LazyEvaluator.Evaluator, r1_2,
    Scope.IWithPropagationContext, Continuation,
    SuccessContinuation, ReorderingBufferQueue.OutputConsumer, ListenerSet.Event, MediaControllerStub.ControllerTask,
    MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask, MediaSessionStub.ControllerPlayerTask,
    DataSource.Factory {

    /**
     * The index is dropped and only the intent is kept, so under kind 23 the fallback branch of d
     * compares it with the controller's current value.
     */
    constructor(index: Int, pendingIntent: PendingIntent?) : this(pendingIntent, 23)

    /**
     * Only mediaData is kept. Under kind 18, invoke copies its dataType into the listener's
     * ioErrorType, and every other argument is discarded.
     */
    constructor(
        eventTime: AnalyticsListener.EventTime?,
        loadInfo: LoadEventInfo?,
        mediaData: MediaLoadData?,
        error: IOException?,
        canceled: Boolean
    ) : this(mediaData, 18)

    /**
     * Only counters is kept. Under kind 19, which invoke reaches through its fallback branch, its
     * droppedBufferCount and renderedOutputBufferCount are added to the listener's running totals.
     */
    constructor(eventTime: AnalyticsListener.EventTime?, counters: DecoderCounters?) : this(counters, 19)

    /**
     * Under kind 24 the command is kept in target, and a later call to run hands it to the stub
     * with the caller's sequence number.
     */
    constructor(command: SessionCommand?) : this(command, 24) {
        val bundle = Bundle.EMPTY
    }

    @Throws(RemoteException::class)
    override fun run(stub: ControllerCb, sequence: Int) {
        val command = target as SessionCommand?
        val bundle = Bundle.EMPTY
        // A RemoteException from the stub is not caught here and reaches the caller, as the Throws
        // annotation declares.
        stub.sendCustomCommand(sequence, command)
    }

    override fun consume(timeUs: Long, data: ParsableByteArray?) {
        // Both branches pass the outputs of the same SeiReader target along with the time and
        // data. Kind 11 chooses CeaUtil.consume and every other kind chooses CeaUtil.consumeCcData.
        when (kind) {
            11 -> CeaUtil.consume(timeUs, data, (target as SeiReader).outputs)
            else -> CeaUtil.consumeCcData(timeUs, data, (target as SeiReader).outputs)
        }
    }

    /**
     * The task argument is ignored, and the result comes only from calling getResult on the
     * captured TaskImpl.
     */
    override fun then(task: Task?): Any? {
        return (target as TaskImpl).getResult() as l4.p_2?
    }

    /**
     * Delegates to the x field of the captured p0_2, which must itself implement
     * DataSource.Factory or the cast fails.
     */
    override fun createDataSource(): DataSource {
        return ((target as p0_2).x as DataSource.Factory).createDataSource()
    }

    /**
     * Kind 21 applies a connection result, kind 22 may replace the controller's playerInfo with
     * newer info, and every other kind, such as 23, updates the controller's sessionActivity intent.
     */
    override fun run(controller: MediaControllerImplBase) {
        when (kind) {
            21 -> {
                val result = target as ConnectionState
                val sessionStub = result.sessionBinder
                val token = controller.token
                val instance = controller.instance
                // A non-null iSession means a result was already applied, so a second result
                // releases the instance and overwrites nothing.
                if (controller.iSession != null) {
                    Log.e(
                        "MCImplBase",
                        "Cannot be notified about the connection result many times. Probably a bug or malicious app."
                    )
                    instance.release()
                } else {
                    val commandButtons = result.commandButtonsForMediaItems
                    val extras = result.sessionExtras
                    // These assignments must run in this order: intersectedPlayerCommands is built
                    // from playerCommandsFromSession and playerCommandsFromPlayer,
                    // resolvedMediaButtonPreferences from mediaButtonPreferencesOriginal,
                    // customLayoutOriginal, sessionCommands, intersectedPlayerCommands and the
                    // extras, and resolvedCustomLayout from resolvedMediaButtonPreferences and
                    // intersectedPlayerCommands, so each input has to be set before it is read.
                    controller.iSession = sessionStub
                    controller.playerInfo = result.playerInfo
                    controller.sessionActivity = result.sessionActivity
                    controller.sessionCommands = result.sessionCommands
                    controller.playerCommandsFromSession = result.playerCommandsFromSession
                    controller.playerCommandsFromPlayer = result.playerCommandsFromPlayer
                    val commands = controller.createIntersectedCommandsWithControllerOverrides(
                        controller.playerCommandsFromSession, controller.playerCommandsFromPlayer
                    )
                    controller.intersectedPlayerCommands = commands
                    controller.customLayoutOriginal = result.customLayout
                    controller.mediaButtonPreferencesOriginal = result.mediaButtonPreferences
                    controller.resolvedMediaButtonPreferences = MediaControllerImplBase.resolveMediaButtonPreferences(
                        controller.mediaButtonPreferencesOriginal, controller.customLayoutOriginal,
                        controller.sessionCommands, commands, extras
                    )
                    controller.resolvedCustomLayout = MediaControllerImplBase.resolveCustomLayout(
                        controller.resolvedMediaButtonPreferences, controller.customLayoutOriginal, result.sessionExtras,
                        controller.sessionCommands, controller.intersectedPlayerCommands, result.sessionInterfaceVersion
                    )
                    // Only buttons whose command is non-null and has a commandCode of 0 are added,
                    // keyed by the command's customAction; every other button is skipped.
                    val builder = ImmutableMap.builderWithExpectedSize<String, CommandButton>(4)
                    for (index in 0 until commandButtons.size) {
                        val button = commandButtons.get(index) as CommandButton
                        val command = button.sessionCommand
                        if (command != null && command.commandCode == 0) {
                            builder.put(command.customAction, button)
                        }
                    }
                    builder.buildOrThrow()
                    // The token from the result takes priority and token.impl.getPlatformToken()
                    // is the fallback. If both are null, platformController stays unset and no
                    // MediaController is created.
                    var sessionToken: MediaSession.Token? = result.platformToken
                    if (sessionToken == null) {
                        sessionToken = token.impl.getPlatformToken()
                    }
                    if (sessionToken != null) {
                        controller.platformController = MediaController(controller.context, sessionToken)
                    }
                    try {
                        sessionStub.asBinder().linkToDeath(controller.deathRecipient, 0)
                    } catch (e: RemoteException) {
                        instance.release()
                        return
                    }
                    controller.connectedToken = SessionToken(
                        token.impl.getUid(), result.libraryVersion, result.sessionInterfaceVersion,
                        token.impl.getPackageName(), result.sessionBinder, result.tokenExtras, sessionToken,
                        result.packageNameOverride
                    )
                    controller.sessionExtras = extras
                    instance.notifyAccepted()
                }
            }
            22 -> {
                val info = target as SessionPositionInfo
                // Updates are applied only while isConnected() holds and
                // pendingMaskingSequencedFutureNumbers is empty. For example, with a current
                // eventTimeMs of 5, an incoming eventTimeMs of 7 replaces playerInfo if
                // MediaUtils.areSessionPositionInfosInSamePeriodOrAd accepts it, while an incoming
                // 5 or 3 is ignored.
                if (controller.isConnected() && controller.pendingMaskingSequencedFutureNumbers.isEmpty()) {
                    val current = controller.playerInfo.sessionPositionInfo
                    if (current.eventTimeMs < info.eventTimeMs &&
                        MediaUtils.areSessionPositionInfosInSamePeriodOrAd(info, current)
                    ) {
                        controller.playerInfo = controller.playerInfo.copyWithSessionPositionInfo(info)
                    }
                }
            }
            else -> {
                val intent = target as PendingIntent?
                if (controller.isConnected() && !Objects.equals(controller.sessionActivity, intent)) {
                    controller.sessionActivity = intent
                    val instance = controller.instance
                    // Looper.myLooper() returns null on a thread that has no looper, so the value
                    // passed to Preconditions.checkState is then false.
                    Preconditions.checkState(Looper.myLooper() == instance.applicationHandler.looper)
                }
            }
        }
    }

    /**
     * Only info reaches the captured consumer, and the controller argument is not used.
     */
    override fun run(info: PlayerWrapper?, controller: ControllerInfo?) {
        (target as Consumer).accept(info)
    }

    override fun evaluate(): Any? {
        when (kind) {
            // Kind 5 returns the serializer of the captured cache's options without touching the
            // file system.
            5 -> return (target as CacheStrategy).options.getSerializer()
            else -> {
                val cache = target as PersistingScopeObserver
                val options = cache.options
                // When no cache directory can be resolved, the method logs at INFO and returns an
                // EmptyObjectQueue that has no file behind it.
                val cacheDir = CacheUtils.ensureCacheDir(options, ".scope-cache")
                val queue: ObjectQueue
                if (cacheDir == null) {
                    options.getLogger().log(SentryLevel.INFO, "Cache dir is not set, cannot store in scope cache")
                    queue = EmptyObjectQueue()
                } else {
                    val breadcrumbsFile = File(cacheDir, "breadcrumbs.json")
                    // If the queue constructor throws, the freshly opened file is closed before
                    // the error is rethrown. An IOException leads to deleting the file and making
                    // one more attempt. Any other Throwable propagates to the caller.
                    val fileQueue = try {
                        val maxBreadcrumbs = options.getMaxBreadcrumbs()
                        val randomAccessFile = QueueFile.initializeFromFile(breadcrumbsFile)
                        try {
                            QueueFile(breadcrumbsFile, randomAccessFile, maxBreadcrumbs)
                        } catch (e: Throwable) {
                            randomAccessFile.close()
                            throw e
                        }
                    } catch (e: IOException) {
                        // The existing file could not be opened: delete it and start a fresh queue
                        try {
                            breadcrumbsFile.delete()
                            val maxBreadcrumbs = options.getMaxBreadcrumbs()
                            val randomAccessFile = QueueFile.initializeFromFile(breadcrumbsFile)
                            try {
                                QueueFile(breadcrumbsFile, randomAccessFile, maxBreadcrumbs)
                            } catch (retryError: Throwable) {
                                randomAccessFile.close()
                                throw retryError
                            }
                        } catch (retryError: IOException) {
                            // After a second IOException the method returns a plain EmptyObjectQueue directly,
                            // which skips the converter wrapper applied below.
                            options.getLogger().log(SentryLevel.ERROR, "Failed to create breadcrumbs queue", retryError)
                            return EmptyObjectQueue()
                        }
                    }
                    // The file queue is wrapped with a converter built from the cache, and the
                    // wrapped queue becomes the result.
                    val converter = BreadcrumbsConverter(cache)
                    queue = FileObjectQueue(fileQueue, converter)
                }
                return queue
            }
        }
    }

    override fun run(scope: IScope) {
        when (kind) {
            0 -> {
                val integration = target as LifecycleWatcher
                // The time is recorded only while lastUpdatedSession is still 0, so the first
                // session start wins. For example, a start of 1000 ms stores 1000, and later calls
                // see a non-zero value and skip.
                if (integration.lastUpdatedSession.get() == 0L) {
                    val session = (scope as Scope).session
                    if (session != null) {
                        val started = session.started
                        if ((if (started == null) null else started.clone() as Date) != null) {
                            val startedAt = session.started
                            integration.lastUpdatedSession.set((if (startedAt != null) startedAt.clone() as Date else null)!!.time)
                        }
                    }
                }
            }
            1 -> {
                // The flag is set to true once a session with a start date is seen, and this
                // method never clears it.
                val flag = target as AtomicBoolean
                val session = (scope as Scope).session
                if (session != null) {
                    val started = session.started
                    if ((if (started == null) null else started.clone() as Date) != null) {
                        flag.set(true)
                    }
                }
            }
            2 -> {
                val gestureListener = target as SentryGestureListener
                val scopeImpl = scope as Scope
                // The check and the call on clearTransaction both happen under the scope's
                // transactionLock, so clearTransaction runs only if transaction still equals the
                // listener's activeTransaction at that moment.
                synchronized(scopeImpl.transactionLock) {
                    if (scopeImpl.transaction == gestureListener.activeTransaction) {
                        scopeImpl.clearTransaction()
                    }
                }
            }
            3 -> {
                val strategy: BaseCaptureStrategy = target as BufferCaptureStrategy
                val replayId = strategy.currentReplayId
                (scope as Scope).setReplayId(replayId)
            }
            else -> {
                val strategy: BaseCaptureStrategy = target as SessionCaptureStrategy
                val replayId = strategy.currentReplayId
                val scopeImpl = scope as Scope
                scopeImpl.setReplayId(replayId)
                val screen = scopeImpl.screen
                val screenName: String?
                if (screen != null) {
                    screenName = screen.substringAfterLast('.')
                } else {
                    screenName = null
                }
                val delegate = strategy.screenAtStartDelegate
                // getAndSet swaps the name atomically. Because Kotlin's != compares by equals,
                // reporting the same screen twice creates no task.
                val previous = delegate.value.getAndSet(screenName)
                if (previous != screenName) {
                    val task = OnChangeTask(previous, screenName, delegate.propertyName, 3)
                    val owner = delegate.owner
                    val options = owner.options
                    // Off the main thread when called from it, inline otherwise
                    if (options.getMainThreadChecker().isMainThread()) {
                        BaseCaptureStrategy.getPersistingExecutor(owner).submitSafely(
                            options, "CaptureStrategy.runInBackground",
                            OnChangeRunnable(task, 21)
                        )
                    } else {
                        try {
                            // A failure in the task is logged at ERROR rather than thrown, so the
                            // scope callback still completes.
                            task.invoke()
                        } catch (e: Throwable) {
                            options.getLogger()
                                .log(SentryLevel.ERROR, "Failed to execute task CaptureStrategy.runInBackground", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * The parameter is ignored. A new context is stored as the scope's propagationContext, a span
     * context is built from its traceId and spanId with the operation "default" and origin set to
     * "auto", and every scope observer is then notified with that span context.
     */
    override fun accept(unused: PropagationContext?) {
        val scope = target as IScope
        val context = PropagationContext(16)
        val scopeImpl = scope as Scope
        scopeImpl.propagationContext = context
        val spanContext = SpanContext(context.traceId as SentryId, context.spanId as SpanId, "default", null, null)
        spanContext.origin = "auto"
        for (observer in scopeImpl.options.getScopeObservers()) {
            (observer as IScopeObserver).setTrace(spanContext, scopeImpl)
        }
    }

    override fun run(session: MediaSessionImpl, controller: ControllerInfo?, sequence: Int): Any? {
        when (kind) {
            // The listener is notified and MediaSessionStub.sendSessionResult is called only when
            // session.isReleased() is false. Futures.immediateFuture(null) is returned in either case.
            25 -> {
                val listener = target as MediaSessionStub.ControllerPlayerTask
                if (!session.isReleased()) {
                    session.verifyApplicationThread()
                    listener.run(session.playerWrapper, controller)
                    MediaSessionStub.sendSessionResult(session, controller, sequence, SessionResult(SessionResult.RESULT_SUCCESS))
                }
                return Futures.immediateFuture(null)
            }
            27 -> return session.onSetMediaItemsOnHandler(controller, ImmutableList.of(target as MediaItem), -1, -9223372036854775807L)
            else -> {
                val rating = target as Rating?
                val future: ListenableFuture<*>? =
                    session.callback.onSetRating(session.instance, session.resolveControllerInfoForCallback(controller), rating)
                // Preconditions.checkNotNull checks the future returned by onSetRating, and its
                // message states the callback must return a non-null future.
                Preconditions.checkNotNull(future, "Callback.onSetRating must return non-null future")
                return future
            }
        }
    }

    override fun invoke(listener: Any?) {
        // Kinds 13 and 16 both call onCues, 13 with a single CueGroup target and 16 with a list.
        // Kind 14 reads the metadata from the player in the a field of the target.
        when (kind) {
            13 -> (listener as Player.Listener).onCues(target as CueGroup?)
            14 -> (listener as Player.Listener).onMediaMetadataChanged((target as PlayerListener).player.mediaMetadata)
            15 -> (listener as Player.Listener).onMetadata(target as Metadata?)
            16 -> (listener as Player.Listener).onCues(target as List<*>?)
            18 -> {
                val mediaData = target as MediaLoadData
                val stats = listener as MediaMetricsListener
                stats.ioErrorType = mediaData.dataType
            }
            else -> {
                val counters = target as DecoderCounters
                val stats = listener as MediaMetricsListener
                // The totals accumulate across calls. For example, with droppedFrames at 10 and
                // counters.droppedBufferCount at 3, droppedFrames becomes 13, and playedFrames
                // grows by counters.renderedOutputBufferCount in the same way.
                stats.droppedFrames += counters.droppedBufferCount
                stats.playedFrames += counters.renderedOutputBufferCount
            }
        }
    }

    /**
     * The result argument is ignored, and the returned value is built only from the captured
     * executor.
     */
    override fun then(result: Any?): TaskImpl {
        val executor = target as l4.g_2?
        return Tasks.forResult(executor)
    }
}
