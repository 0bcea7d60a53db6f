/*
 * Runs one of twenty-two unrelated jobs, chosen by taskType, using the four untyped fields owner,
 * firstArg, secondArg and extra, which each branch casts to the types its job needs. The jobs
 * cover crash report keys and errors, analytics values, WebView client events sent over pigeon
 * message channels, transport event scheduling, screenshot drawing, media session connection and
 * queue building, and metadata persistence. No state is shared between branches, and each run
 * reads only the values fixed at construction. A field of the wrong type for its taskType fails
 * with a ClassCastException only when run executes, so callers must pair values and taskType
 * exactly as the secondary constructors do.
 */
package app.dispatch2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.google.android.gms.internal.measurement.UserPropertyTask
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.syviria.app.MainActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.crashlytics.FlutterError
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.SharedCallback

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Logger

import channels.MessageChannel
import compat.CompatCaller
import compat.QueueEntry
import connect.ConnectTask
import crashcore.CrashClient
import crashdata.ErrorReport
import crashdata.StackFrame
import crashplugin.ErrorHandler
import drawing.DrawListeners
import execution.OwnerExecutor
import fatal.FatalReporter
import futures.ListenerTask
import jobs.CriticalTask
import lambdas.CallbackLambda
import listeners.ReferenceCallback
import mainthread.MainThreadResult
import metadata.MetadataHolder
import persistence.MetadataStore
import pigeon.PigeonUtils
import queue.QueueUpdate
import reporting.ExceptionWriter
import reporting.KeyWriter
import reporting.LogWriter
import runner.PairTask
import scheduling.EventScheduler
import session.ConnectionCallback
import session.ConnectionHelper
import session.ConnectionManager
import session.CustomCommand
import session.EventDispatcher
import session.LegacyHandler
import session.LegacyStub
import session.MediaConverters
import session.ServiceBinding
import session.ServiceConnector
import session.SessionCore
import session.SessionStub
import session.SessionTask
import store.EventStore
import tasks.ResultCallback
import transport.TransportEvent
import transport.TransportTarget
import transportapi.ScheduleCallback
import upload.UploadBackend
import util.FutureConsumer
import util.Logging
import util.ValueCallback
import webview.ProxyWebViewClient
import webview.ReplyCallback
import webview.ReplyListener

// Runs one of several unrelated tasks, selected by taskType, on the four stored arguments.
class MultiTaskRunner(
    @JvmField val owner: Any?,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val extra: Any?,
    @JvmField val taskType: Int
) : Runnable {

    /**
     * Stores the connector as owner and the name, params and callback as the next three fields,
     * the order branch 11 casts them back in; the handle argument is not kept.
     */
    constructor(
        connector: ServiceConnector,
        handle: MediaSession,
        name: String,
        params: Bundle,
        notifyUiCallback: SessionStub
    ) : this(connector, name, params, notifyUiCallback, taskType = 11)

    /**
     * Reorders its arguments so the CrashReporter becomes owner, the two strings become firstArg
     * and secondArg and the ErrorHandler becomes extra, matching the casts in branch 1.
     */
    constructor(
        runnable: String,
        result: String,
        owner: CrashReporter,
        extra: ErrorHandler
    ) : this(owner, runnable, result, extra, taskType = 1)

    /**
     * Each branch casts the fields itself; a taskType outside 0 to 20 falls through to the
     * metadata branch at the end rather than failing.
     */
    override fun run() {
        when (taskType) {
            // Hands a name and value pair to the measurement object and completes the callback
            // with null, or with the exception if the hand-off throws.
            0 -> {
                val owner = owner as AnalyticsBridge
                val name = firstArg as String
                val value = secondArg as String
                val result = extra as ResultCallback
                try {
                    val measurement = owner.analytics.measurement
                    measurement.execute(UserPropertyTask(measurement, name, value, 0))
                    result.setResult(null)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            // Queues a key and value write on the crash core's common worker and answers the
            // pigeon reply with a wrapped null result.
            1 -> {
                val runnable = firstArg as String
                val result = secondArg as String
                val owner = owner as CrashReporter
                val extra = extra as ErrorHandler

                try {
                    // The write is only submitted here, so the reply is sent before the key is
                    // stored; a throw from getInstance or submit goes to ErrorHandler.handle
                    // instead of the reply.
                    val core = CrashClient.getInstance().core
                    core.workers.common.submit(KeyWriter(core, runnable, result, 0))
                    val outcome = Result.success(Unit)
                    val reply = owner.reply
                    val failure = outcome.exceptionOrNull()
                    if (failure != null) {
                        reply.reply(PigeonUtils.wrapError(failure))
                    } else {
                        reply.reply(PigeonUtils.wrapResult(null))
                    }
                } catch (e: Exception) {
                    ErrorHandler.handle(owner, e)
                }
            }
            // Turns a Dart error report into a FlutterError, records its build IDs, reason and log
            // line as crash keys, then records it as fatal or non-fatal and replies to the caller.
            2 -> {
                val report = owner as ErrorReport
                val plugin = firstArg as ErrorHandler
                val reporter = secondArg as CrashReporter
                val handler = extra as Handler
                try {
                    val crashlytics = CrashClient.getInstance()
                    val a = crashlytics.core
                    val message = report.exception

                    val frames = report.reason
                    val flutterErrorReason = report.information
                    val isException = report.fatal

                    var libraryVersion = report.buildId
                    val customLibraryVersion = report.extraBuildIds

                    // A build ID set on the plugin replaces the one carried in the report.
                    val buildIdOverride = plugin.buildId
                    if (buildIdOverride != null) {
                        libraryVersion = buildIdOverride
                    }

                    // An empty build ID writes no key; a non-empty one is stored under index 0.
                    if (libraryVersion.isNotEmpty()) {
                        val core = CrashClient.getInstance().core
                        core.workers.common.submit(
                            KeyWriter(core, "com.crashlytics.flutter.build-id.0", libraryVersion, 1)
                        )
                    }

                    // Extra build IDs take the indices after the primary one, so two entries are
                    // written under build-id.1 and build-id.2; this loop runs even when the
                    // primary ID was empty.
                    for ((bid, cln) in (customLibraryVersion as Iterable<*>).withIndex()) {
                        val core = CrashClient.getInstance().core
                        core.workers.common.submit(
                            KeyWriter(core, "com.crashlytics.flutter.build-id.${bid + 1}", cln as String, 1)
                        )
                    }

                    // With frames present the exception message becomes "message. Error thrown
                    // frames." and the reason "thrown frames" is both posted to the plugin's sink
                    // on the handler's thread and stored as a key; without frames the message is
                    // used as given.
                    val error: FlutterError = if (frames != null) {
                        val errorReason = "thrown $frames"
                        val sink = plugin.sink
                        if (sink != null) {
                            handler.post(PairTask(sink, 13, errorReason))
                        }
                        a.workers.common.submit(KeyWriter(a, "flutter_error_reason", errorReason, 0))
                        FlutterError("$message. Error thrown $frames.")
                    } else {
                        FlutterError(message)
                    }

                    a.workers.common.submit(KeyWriter(a, "flutter_error_exception", message, 0))

                    // Generate Stack Trace
                    val stackTraceElements = ArrayList<StackTraceElement>()
                    // Each Dart frame becomes a Java StackTraceElement; a null class name becomes
                    // an empty string, and a frame whose conversion throws is logged and left out
                    // instead of aborting the report.
                    for (element in report.stackFrames as Iterable<StackFrame>) {
                        try {
                            stackTraceElements.add(
                                StackTraceElement(
                                    element.className ?: "",
                                    element.methodName,
                                    element.fileName,
                                    element.lineNumber.toInt()
                                )
                            )
                        } catch (napException: Exception) {
                            Log.e(
                                "FLTFirebaseCrashlytics",
                                "Unable to generate stack trace element from Dart error."
                            )
                        }
                    }

                    // Replacing the stack trace makes the recorded error show the Dart frames
                    // rather than this method's own Java stack.
                    error.stackTrace = stackTraceElements.toTypedArray<StackTraceElement>()

                    // Extra information is logged with its offset from the core's start time; for
                    // example, a core started at 1000 ms and a report at 4500 ms logs 3500.
                    if (flutterErrorReason.isNotEmpty()) {
                        val core = crashlytics.core
                        val millisSinceStart = System.currentTimeMillis() - core.startTime
                        core.workers.common.enqueue(LogWriter(core, millisSinceStart, flutterErrorReason))
                    }

                    // Fatal reports go through FatalReporter, the others are queued on the common
                    // worker as an ExceptionWriter.
                    if (isException) {
                        FatalReporter.recordFatal(error)
                    } else {
                        val core = crashlytics.core
                        core.workers.common.submit(ExceptionWriter(core, error, 0))
                    }
                    val outcome = Result.success(Unit)
                    val reply = reporter.reply
                    val failure = outcome.exceptionOrNull()
                    if (failure != null) {
                        reply.reply(PigeonUtils.wrapError(failure))
                    } else {
                        reply.reply(PigeonUtils.wrapResult(null))
                    }
                } catch (e: Exception) {
                    // Any exception in the steps above is routed to ErrorHandler.handle for this
                    // reporter, so the pigeon reply is not sent from this branch in that case.
                    ErrorHandler.handle(reporter, e)
                }
            }
            // Delegates straight to MainActivity.installApk with a string, a string map and the
            // MethodChannel.Result argument.
            3 -> {
                MainActivity.installApk(
                    owner as MainActivity,
                    firstArg as String,
                    secondArg as Map<String, String>,
                    extra as MethodChannel.Result
                )
            }
            // Branches 4 to 7 forward a WebViewClient callback to Dart by sending the client, the
            // view and two event objects over a pigeon channel; the list order is the order the
            // Dart side reads the arguments in.
            4 -> {
                val client = owner as ProxyWebViewClient
                val view = firstArg as WebView
                val dontResend = secondArg as Message
                val resend = extra as Message
                val api = client.api
                val callback = CallbackLambda(17)
                val registrar = api.registrar
                val messenger = registrar.messenger as BinaryMessenger
                // A new codec is taken from the registrar for every send, so each event is encoded
                // with the registrar's current codec.
                val codec = registrar.createCodec()
                MessageChannel(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                    codec,
                    null
                ).send(listOf(client, view, dontResend, resend), ReplyCallback(callback, 12))
            }
            // Sends the SSL error together with its SslErrorHandler, leaving the proceed or cancel
            // decision to whatever handles the channel message.
            5 -> {
                val client = owner as ProxyWebViewClient
                val view = firstArg as WebView
                val sslHandler = secondArg as SslErrorHandler
                val sslError = extra as SslError
                val api = client.api
                val callback = CallbackLambda(17)
                val registrar = api.registrar
                val messenger = registrar.messenger as BinaryMessenger
                val codec = registrar.createCodec()
                MessageChannel(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                    codec,
                    null
                ).send(listOf(client, view, sslHandler, sslError), ReplyCallback(callback, 13))
            }
            // Sends the failed request and its WebResourceError; unlike branches 4, 5 and 7 the
            // reply goes to a ReplyListener instead of a ReplyCallback.
            6 -> {
                val client = owner as ProxyWebViewClient
                val view = firstArg as WebView
                val request = secondArg as WebResourceRequest
                val resourceError = extra as WebResourceError
                val api = client.api
                val callback = CallbackLambda(17)
                val registrar = api.registrar
                val messenger = registrar.messenger as BinaryMessenger
                val codec = registrar.createCodec()
                MessageChannel(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                    codec,
                    null
                ).send(listOf(client, view, request, resourceError), ReplyListener(callback, 27))
            }
            // Sends the request together with the error response the server returned.
            7 -> {
                val client = owner as ProxyWebViewClient
                val view = firstArg as WebView
                val request = secondArg as WebResourceRequest
                val response = extra as WebResourceResponse
                val api = client.api
                val callback = CallbackLambda(17)
                val registrar = api.registrar
                val messenger = registrar.messenger as BinaryMessenger
                val codec = registrar.createCodec()
                MessageChannel(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                    codec,
                    null
                ).send(listOf(client, view, request, response), ReplyCallback(callback, 2))
            }
            // Looks up the upload backend registered under the target's backend name, lets it
            // decorate the event, and stores the result inside the event store's critical section.
            8 -> {
                val scheduler = owner as EventScheduler
                val transportContext = firstArg as TransportTarget
                val transportName = transportContext.backendName
                val eventInternal = secondArg as ScheduleCallback
                val backendRequest = extra as TransportEvent
                val LOGGER: Logger = EventScheduler.logger

                try {
                    val backend = scheduler.backendRegistry.get(transportName)
                    // A missing backend is not thrown; it is logged and reported to the schedule
                    // callback as an IllegalArgumentException naming the backend.
                    if (backend == null) {
                        val errorMessage =
                            "Transport backend '$transportName' is not registered"
                        LOGGER.warning(errorMessage)
                        eventInternal.onSchedule(IllegalArgumentException(errorMessage))
                    } else {
                        val finalTransportContext =
                            (backend as UploadBackend).decorate(backendRequest)
                        val guard = scheduler.guard
                        val criticalTask = CriticalTask(2, scheduler, transportContext, finalTransportContext)
                        (guard as EventStore).runCriticalSection(criticalTask)
                        // The callback is told of success only after the critical section returns;
                        // if it throws, the catch below passes that exception to the callback
                        // instead.
                        eventInternal.onSchedule(null)
                    }
                } catch (ex: Exception) {
                    LOGGER.warning("Error scheduling event " + ex.message)
                    eventInternal.onSchedule(ex)
                }
            }
            // peekDecorView returns null rather than creating the decor view, so the callback and
            // the next-draw listener are installed only on a window whose view already exists;
            // otherwise nothing happens.
            9 -> {
                val window = owner as Window
                val callback = firstArg as Window.Callback
                val runnable = secondArg as Runnable
                val buildInfo = extra as BuildInfoProvider
                val decorView = window.peekDecorView()
                if (decorView != null) {
                    window.setCallback(callback)
                    DrawListeners.registerForNextDraw(decorView, runnable, buildInfo)
                }
            }
            // Draws the view into the canvas for a screenshot and always counts down the latch, so
            // a thread waiting on it is released even when drawing throws.
            10 -> {
                val view = owner as View
                val canvas = firstArg as Canvas
                val logger = secondArg as ILogger
                val countDownLatch = extra as CountDownLatch
                try {
                    view.draw(canvas)
                } catch (e: Throwable) {
                    logger.log(SentryLevel.ERROR, "Taking screenshot failed (view.draw).", e)
                } finally {
                    countDownLatch.countDown()
                }
            }
            // Runs the session task on the connector's executor instead of the current thread.
            11 -> {
                val owner = owner as ServiceConnector
                val name = firstArg as String
                val params = secondArg as Bundle
                val notifyUiCallback = extra as SessionStub
                owner.executor.execute(SessionTask(owner, notifyUiCallback, name, params))
            }
            // Completes a pending session connection once its future has a callback, or drops the
            // session when the callback cannot be obtained.
            12 -> {
                val connector = owner as ServiceConnector
                val future = firstArg as ListenableFuture<*>
                val binding = secondArg as ServiceBinding
                val handle = extra as MediaSession
                try {
                    // A zero timeout means the future must already be done; if it is not, the
                    // TimeoutException removes the session just like cancellation, failure or
                    // interruption.
                    val callback = future.get(0, TimeUnit.MILLISECONDS) as SessionStub
                    // The notification is refreshed before connect is called, and only when the
                    // connector reports the handle needs it.
                    if (connector.needsNotificationUpdate(handle)) {
                        binding.service.onUpdateNotificationInternal(binding.session, false)
                    }
                    callback.connect(binding)
                } catch (e: CancellationException) {
                    connector.service.removeSession(handle)
                } catch (e: ExecutionException) {
                    connector.service.removeSession(handle)
                } catch (e: InterruptedException) {
                    connector.service.removeSession(handle)
                } catch (e: TimeoutException) {
                    connector.service.removeSession(handle)
                }
            }
            // Completes the completer with the core's resolved value; only RuntimeExceptions are
            // turned into a failed completion, anything else propagates out of run.
            13 -> {
                val core = owner as SessionCore
                val completer = firstArg as SettableFuture<Any?>
                val controller = secondArg as MediaSession.ControllerInfo
                val info = extra as SharedCallback
                try {
                    completer.set(core.resolve(controller, info))
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            // Runs once per finished artwork future; the counter lets only the last call build the
            // queue, for example with 3 items the third call sees 3 and proceeds while the first
            // two do nothing.
            14 -> {
                val update = owner as QueueUpdate
                val counter = firstArg as AtomicInteger
                val mediaItems = secondArg as ArrayList<*>
                val bitmapFutures = extra as ArrayList<*>

                if (counter.incrementAndGet() == mediaItems.size) {
                    val list = ArrayList<QueueEntry>()
                    // bitmapFutures is indexed by the same positions as mediaItems, so entry i
                    // pairs item i with its artwork.
                    for (i in 0 until bitmapFutures.size) {
                        var bitmap: Bitmap? = null
                        val imageFuture = bitmapFutures[i] as ListenableFuture<*>?
                        if (imageFuture != null) {
                            try {
                                // A cancelled or failed artwork future is logged and its item
                                // added without a bitmap, so one bad image never drops an item
                                // from the queue.
                                bitmap = Futures.getDone(imageFuture) as Bitmap?
                            } catch (e: CancellationException) {
                                Logging.warn("MediaSessionLegacyStub", "Failed to get bitmap", e)
                            } catch (e: ExecutionException) {
                                Logging.warn("MediaSessionLegacyStub", "Failed to get bitmap", e)
                            }
                        }
                        val mediaItem = MediaConverters.toDescription(mediaItems[i] as MediaItem, bitmap)
                        // Each entry's queue id is its position in the list.
                        val keyId = if (i == -1) -1L else i.toLong()
                        list.add(QueueEntry(null, mediaItem, keyId))
                    }
                    LegacyStub.setQueue((update.stub as LegacyStub).compatSession, list)
                }
            }
            // Starts an asynchronous fetch for the controller and attaches a listener that runs on
            // the completing thread, passing the result through the shared reference to the
            // callback.
            15 -> {
                val handler = owner as LegacyHandler
                val controller = firstArg as MediaSession.ControllerInfo
                val reference = secondArg as AtomicReference<*>
                val callback = extra as ValueCallback

                val future = handler.core.fetchAsync(controller)
                val listener = ReferenceCallback(reference, 2, callback)
                future.addListener(ListenerTask(future, 0, listener), MoreExecutors.directExecutor())
            }
            // A custom command is dropped when the core has already been released; otherwise it is
            // dispatched with its action and extras.
            16 -> {
                val handler = owner as LegacyHandler
                val caller = firstArg as CompatCaller
                val controller = secondArg as MediaSession.ControllerInfo
                val command = extra as CustomCommand
                if (!handler.core.isReleased()) {
                    handler.commandHandler.dispatchCommand(caller, controller, command.action, command.extras)
                }
            }
            // Dispatches the list to the core's callback target for this controller, skipping
            // released cores; checkThread runs before dispatch so a wrong-thread call fails before
            // any event is delivered.
            17 -> {
                val core = owner as SessionCore
                val dispatcher = firstArg as EventDispatcher
                val controller = secondArg as MediaSession.ControllerInfo
                val list = extra as List<*>
                if (!core.isReleased()) {
                    core.checkThread()
                    dispatcher.dispatch(core.callbackTarget, controller, list)
                }
            }
            // A released core removes the controller from the pending set and reports a
            // disconnect; a live core fetches asynchronously and runs ConnectTask through the
            // manager's OwnerExecutor when the fetch completes.
            18 -> {
                val manager = owner as ConnectionManager
                val core = firstArg as SessionCore
                val controller = secondArg as MediaSession.ControllerInfo
                val callback = extra as ConnectionCallback
                if (core.isReleased()) {
                    manager.pending.remove(controller)
                    ConnectionHelper.notifyDisconnected(callback)
                } else {
                    val itemFuture = core.fetchAsync(controller)
                    val connectTask = ConnectTask(manager, controller, core, callback)
                    val executor = OwnerExecutor(manager, 6)
                    itemFuture.addListener(ListenerTask(itemFuture, 0, connectTask), executor)
                }
            }
            // Passes the future to the consumer and completes the result with null; a released
            // core completes with null without calling the consumer, and any throwable from the
            // consumer fails the result.
            19 -> {
                val core = owner as SessionCore
                val result = firstArg as SettableFuture<Any?>
                val consumer = secondArg as FutureConsumer
                val future = extra as ListenableFuture<*>
                if (core.isReleased()) {
                    result.set(null)
                } else {
                    try {
                        consumer.accept(future)
                        result.set(null)
                    } catch (e: Throwable) {
                        result.setException(e)
                    }
                }
            }
            // Forwards the error code, message and optional details to the wrapped result.
            20 -> {
                val runnable = owner as MainThreadResult
                val errorCode = firstArg as String
                val errorMessage = secondArg as String
                val errorDetails = extra
                runnable.result.error(errorCode, errorMessage, errorDetails)
            }
            else -> {
                // Writes the held user ID, custom keys and rollouts under the identifier in
                // firstArg, skipping each part that is null or empty, so an all-empty call writes
                // nothing.
                val holder = owner as MetadataHolder
                val extra1 = firstArg as String
                val keys = secondArg as Map<*, *>
                val entries = extra as List<*>

                val userBuilder = holder.store as MetadataStore
                val userTokenReference = holder.userId as AtomicMarkableReference<*>

                // The reference is read twice, once for the null check and once for the write.
                if ((userTokenReference.getReference() as String?) != null) {
                    userBuilder.writeUserId(extra1, userTokenReference.getReference() as String)
                }
                if (!keys.isEmpty()) {
                    userBuilder.writeKeys(extra1, keys, false)
                }
                if (!entries.isEmpty()) {
                    userBuilder.writeRollouts(extra1, entries)
                }
            }
        }
    }
}
