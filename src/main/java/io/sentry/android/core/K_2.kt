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
import androidx.media3.datasource.DataSource
import androidx.media3.session.MediaSession.ControllerInfo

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

import h0.c0_2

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

import q1.A1_2
import q1.C0_2
import q1.C1_2
import q1.D0_2
import q1.H1_2
import q1.M1
import q1.P1_2
import q1.Q1_2
import q1.S1
import q1.f0_2
import q1.r0_2
import q1.u1
import q1.x1_2

/**
 * Callback shared by several call sites: [kind] selects the behaviour of each method
 * and [target] holds the captured value it works on.
 */
class K_2(@JvmField val target: Any?, @JvmField val kind: Int) : ScopeCallback, LazyEvaluator.Evaluator, r1_2,
    Scope.IWithPropagationContext, Continuation,
    SuccessContinuation, l0.t_2, k0.n_2, f0_2, C0_2, x1_2, u1, DataSource.Factory {

    /**
     * The index is dropped and only the intent is kept, so under kind 23 the fallback branch of d
     * compares it with the controller's current value.
     */
    constructor(index: Int, pendingIntent: PendingIntent?) : this(pendingIntent, 23)

    /**
     * Only mediaData is kept. Under kind 18, invoke copies its a field into the listener's w, and
     * every other argument is discarded.
     */
    constructor(
        eventTime: p0.a_2?,
        loadInfo: androidx.media3.exoplayer.source.v_2?,
        mediaData: androidx.media3.exoplayer.source.A_2?,
        error: IOException?,
        canceled: Boolean
    ) : this(mediaData, 18)

    /**
     * Only counters is kept. Under kind 19, which invoke reaches through its fallback branch, its
     * g and e values are added to the listener's running totals.
     */
    constructor(eventTime: p0.a_2?, counters: o0.c_2?) : this(counters, 19)

    /**
     * Under kind 24 the command is kept in target, and a later call to a hands it to the stub with
     * the caller's sequence number.
     */
    constructor(command: M1?) : this(command, 24) {
        val bundle = Bundle.EMPTY
    }

    @Throws(RemoteException::class)
    override fun a(stub: r0_2, sequence: Int) {
        val command = target as M1?
        val bundle = Bundle.EMPTY
        // A RemoteException from the stub is not caught here and reaches the caller, as the Throws
        // annotation declares.
        stub.i(sequence, command)
    }

    override fun b(timeUs: Long, data: k0.v_2?) {
        // Both branches pass the c field of the same n1.D_2 target along with the time and data.
        // Kind 11 chooses G0.b_2.c and every other kind chooses G0.b_2.d.
        when (kind) {
            11 -> G0.b_2.c(timeUs, data, (target as n1.D_2).c)
            else -> G0.b_2.d(timeUs, data, (target as n1.D_2).c)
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
     * Delegates to the x field of the captured p0_2, which must itself implement m0.g_2 or the
     * cast fails.
     */
    override fun createDataSource(): DataSource {
        return ((target as p0_2).x as DataSource.Factory).createDataSource()
    }

    /**
     * Kind 21 applies a connection result, kind 22 may replace the controller's q with newer info,
     * and every other kind, such as 23, updates the controller's r intent.
     */
    override fun d(controller: q1.W_2) {
        when (kind) {
            21 -> {
                val result = target as q1.k_2
                val sessionStub = result.c
                val token = controller.e
                val instance = controller.a
                // A non-null D means a result was already applied, so a second result releases the
                // instance and overwrites nothing.
                if (controller.D != null) {
                    k0.a_2.d(
                        "MCImplBase",
                        "Cannot be notified about the connection result many times. Probably a bug or malicious app."
                    )
                    instance.release()
                } else {
                    val commandButtons = result.n
                    val extras = result.i
                    // These assignments must run in this order: z is built from x and y, u from t,
                    // s, w, z and the extras, and v from u and z, so each input has to be set
                    // before it is read.
                    controller.D = sessionStub
                    controller.q = result.j
                    controller.r = result.d
                    controller.w = result.e
                    controller.x = result.f
                    controller.y = result.g
                    val commands = controller.P0(controller.x, controller.y)
                    controller.z = commands
                    controller.s = result.k
                    controller.t = result.l
                    controller.u = q1.W_2.n1(controller.t, controller.s, controller.w, commands, extras)
                    controller.v = q1.W_2.m1(controller.u, controller.s, result.i, controller.w, controller.z, result.b)
                    // Only buttons whose command is non-null and has a equal to 0 are added, keyed
                    // by the command's b; every other button is skipped.
                    val builder = ImmutableMap.builderWithExpectedSize<String, q1.c_2>(4)
                    for (index in 0 until commandButtons.size) {
                        val button = commandButtons.get(index) as q1.c_2
                        val command = button.a
                        if (command != null && command.a == 0) {
                            builder.put(command.b, button)
                        }
                    }
                    builder.buildOrThrow()
                    // The token from the result takes priority and token.a.k() is the fallback. If
                    // both are null, E stays unset and no MediaController is created.
                    var sessionToken: MediaSession.Token? = result.m
                    if (sessionToken == null) {
                        sessionToken = token.a.k()
                    }
                    if (sessionToken != null) {
                        controller.E = MediaController(controller.d, sessionToken)
                    }
                    try {
                        sessionStub.asBinder().linkToDeath(controller.g, 0)
                    } catch (e: RemoteException) {
                        instance.release()
                        return
                    }
                    controller.n = S1(token.a.a(), result.a, result.b, token.a.g(), result.c, result.h, sessionToken, result.o)
                    controller.I = extras
                    instance.c()
                }
            }
            22 -> {
                val info = target as P1_2
                // Updates are applied only while c() holds and k is empty. For example, with a
                // current c of 5, an incoming c of 7 replaces q if C1_2.e accepts it, while an
                // incoming 5 or 3 is ignored.
                if (controller.c() && controller.k.isEmpty()) {
                    val current = controller.q.c
                    if (current.c < info.c && C1_2.e(info, current)) {
                        controller.q = controller.q.j(info)
                    }
                }
            }
            else -> {
                val intent = target as PendingIntent?
                if (controller.c() && !Objects.equals(controller.r, intent)) {
                    controller.r = intent
                    val instance = controller.a
                    // Looper.myLooper() returns null on a thread that has no looper, so the value
                    // passed to Preconditions.checkState is then false.
                    Preconditions.checkState(Looper.myLooper() == instance.B.looper)
                }
            }
        }
    }

    /**
     * Only info reaches the captured consumer, and the controller argument is not used.
     */
    override fun e(info: H1_2?, controller: ControllerInfo?) {
        (target as k0.i_2).accept(info)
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

    override fun i(session: D0_2, controller: ControllerInfo?, sequence: Int): Any? {
        when (kind) {
            // The listener is notified and A1_2.q1 is called only when session.l() is false.
            // Futures.immediateFuture(null) is returned in either case.
            25 -> {
                val listener = target as u1
                if (!session.l()) {
                    session.x()
                    listener.e(session.t, controller)
                    A1_2.q1(session, controller, sequence, Q1_2(0))
                }
                return Futures.immediateFuture(null)
            }
            27 -> return session.s(controller, ImmutableList.of(target as MediaItem), -1, -9223372036854775807L)
            else -> {
                val rating = target as c0_2?
                val future: ListenableFuture<*>? = session.e.onSetRating(session.k, session.u(controller), rating)
                // Preconditions.checkNotNull checks the future returned by onSetRating, and its
                // message states the callback must return a non-null future.
                Preconditions.checkNotNull(future, "Callback.onSetRating must return non-null future")
                return future
            }
        }
    }

    override fun invoke(listener: Any?) {
        // Kinds 13 and 16 both call onCues, 13 with a single j0.c_2 target and 16 with a list.
        // Kind 14 reads the metadata from the a field of the target.
        when (kind) {
            13 -> (listener as h0.Z_2).onCues(target as j0.c_2?)
            14 -> (listener as h0.Z_2).onMediaMetadataChanged((target as o0.z_2).a.n0)
            15 -> (listener as h0.Z_2).onMetadata(target as h0.P_2?)
            16 -> (listener as h0.Z_2).onCues(target as List<*>?)
            18 -> {
                val mediaData = target as androidx.media3.exoplayer.source.A_2
                val stats = listener as p0.l
                stats.w = mediaData.a
            }
            else -> {
                val counters = target as o0.c_2
                val stats = listener as p0.l
                // The totals accumulate across calls. For example, with y at 10 and counters.g at
                // 3, y becomes 13, and z grows by counters.e in the same way.
                stats.y += counters.g
                stats.z += counters.e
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
