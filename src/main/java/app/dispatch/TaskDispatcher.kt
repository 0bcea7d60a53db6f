/*
 * Packs one deferred action into a Runnable: the constructor records a target, a numeric kind and
 * an argument, and run() casts both to the types that kind expects and performs the matching call.
 * The kinds cover video player updates, merging playlist pathways, batch and sink delivery, font
 * and future callbacks, performance and crash-report plugin replies, deleting an app instance, and
 * engine tasks. Instances share no state of their own, so the caller must pair target and arg
 * correctly for the chosen kind; a mismatch only surfaces when run() reaches the cast. Any kind
 * not matched explicitly falls through to the byte-array reply.
 */
package app.dispatch

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.ViewGroup

import androidx.media3.common.Format
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ProgressiveMediaPeriod

import app.analytics.IndexedEvent
import app.appcore.AppInstance
import app.batch.BatchJob
import app.channel.BufferedSink
import app.crash.CrashReporter
import app.crashbridge.CrashCall
import app.crashplugin.CrashPlugin
import app.events.VideoEvents
import app.fonts.FontCallback
import app.futures.FutureRelay
import app.mediautil.Receiver
import app.pathways.PathwayTracker
import app.pathways.TrackedVariant
import app.pathways.UriState
import app.pathways.VariantEntry
import app.perfbridge.PerfCall
import app.perfbridge.PerfJob
import app.perfcache.PrefsCache
import app.perfconfig.PerfSettings
import app.perfplugin.PerfPlugin
import app.perfproto.ProcessState
import app.perfproto.TraceRecord
import app.perfproto.TraceRecordBuilder
import app.player.CodecParameterListenerManager
import app.player.DecoderReuse
import app.player.DecoderStats
import app.player.FrameSizeEvent
import app.player.PlayerListener
import app.player.PlayerNotice
import app.player.PlaylistBridge
import app.playlists.MultiPlaylist
import app.priority.SendPriority
import app.replies.Replies
import app.reports.ReportFlusher
import app.results.Outcome
import app.source.SourceEvent
import app.steering.ClonedPathway
import app.steering.SteeringClient
import app.steering.SteeringUpdate
import app.steeringload.SteeringTask
import app.taskutil.TaskUtil
import app.tasks.TaskSource
import app.transport.TransportHub
import app.transport.TransportTarget
import app.video.VideoOutput

import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableCollection
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.protobuf.GeneratedMessageLite
import com.syviria.app.SvidEngine
import com.syviria.app.SvidPlayer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.performance.GeneratedAndroidFirebasePerformancePigeonUtils

import io.sentry.android.core.SharedCallback

import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask

import kotlin.jvm.internal.Ref

/**
 * Runs one of several deferred actions, selected by [kind], on [target] and [arg].
 */
class TaskDispatcher(val target: Any?, val kind: Int, val arg: Any?) : Runnable {

    /**
     * Builds a kind-9 dispatcher, so run() hands the future to the relay's follow.
     */
    constructor(relay: FutureRelay, kind: Int, future: ListenableFuture<*>) : this(target = relay, kind = 9, arg = future)

    /**
     * Builds a kind-5 dispatcher whose arg is the format, so run() stores the format on the player
     * and sends an analytics event.
     */
    constructor(events: VideoEvents, format: Format, reuse: DecoderReuse) : this(events, 5, format)

    /**
     * Each branch casts target and arg itself, so a dispatcher built with the wrong pair is
     * accepted at construction and fails only here.
     */
    override fun run() {
        when (kind) {
            // Delivers the loaded typeface, which may be null, to the font callback.
            0 -> (target as FontCallback).onLoaded(arg as Typeface?)
            1 -> {
                // Merges a steering update into the multi-pathway playlist: clones new pathways
                // from existing ones, then applies the update's pathway order and refreshes.
                val task = target as SteeringTask
                val update = arg as SteeringUpdate
                val bridge = (task.client as SteeringClient).bridge as PlaylistBridge
                val playlist = bridge.playlist as MultiPlaylist
                // The playlist must already be loaded, or the state check throws before any
                // pathway is added.
                Preconditions.checkState(playlist.loaded)
                val clones = update.clones
                val pathwayIds = playlist.pathwayIds
                val iterator = clones.listIterator(0)
                // add every clone whose base pathway is known and whose own id is still new
                while (iterator.hasNext()) {
                    val clone = iterator.next() as ClonedPathway
                    val baseId = clone.baseId
                    val rewrite = clone.rewrite
                    val cloneId = clone.id
                    // A clone is skipped when its base pathway is unknown or its own id already
                    // exists, so a repeated clone id adds nothing the second time.
                    if (pathwayIds.contains(baseId) && !pathwayIds.contains(cloneId)) {
                        // newUris and oldUris grow in step, so index i in both lists refers to the
                        // same variant, on the clone and on the base pathway.
                        val newUris = ImmutableList.builderWithExpectedSize<Uri>(4)
                        val oldUris = ImmutableList.builderWithExpectedSize<Uri>(4)
                        val variants = playlist.variants
                        val perVariantUris = rewrite.perVariantUris
                        for (item in variants) {
                            val variant = item as VariantEntry
                            // Every variant must carry a URI for the base pathway; a missing entry
                            // fails the non-null cast.
                            val uri = variant.pathwayUris[baseId] as Uri
                            val variantId = variant.format.id
                            val newUri: Uri?
                            if (perVariantUris.containsKey(variantId)) {
                                newUri = perVariantUris[variantId] as Uri
                            } else {
                                newUri = MultiPlaylist.rewriteUri(uri, rewrite).build()
                            }
                            // Both lists receive an entry only when a new URI exists, which keeps
                            // them the same length.
                            if (newUri != null) {
                                newUris.add(newUri)
                                oldUris.add(uri)
                            }
                        }
                        // All three rendition groups receive the same old-to-new URI pairs built
                        // above for this clone.
                        MultiPlaylist.cloneRenditions(clone, playlist.mainRenditions, newUris, oldUris)
                        MultiPlaylist.cloneRenditions(clone, playlist.altRenditions, newUris, oldUris)
                        MultiPlaylist.cloneRenditions(clone, playlist.extraRenditions, newUris, oldUris)
                        // The id is recorded only after cloning, so later clones in the same
                        // update can use it as their base, and a repeat of it is skipped.
                        pathwayIds.add(cloneId)
                        val trackerLink = playlist.trackerLink
                        // Without a tracker link only the playlist changes; with one, each new URI
                        // is also registered against the tracked variant of its old URI.
                        if (trackerLink != null) {
                            val newList = newUris.build()
                            val oldList = oldUris.build()
                            val entries = (trackerLink.tracker as PathwayTracker).entries
                            // This holds by construction because pairs are always added together;
                            // the index pairing in the loop below depends on it.
                            Preconditions.checkState(newList.size == oldList.size)
                            for (i in 0 until newList.size) {
                                // The old URI must already be tracked, and the new URI is then
                                // mapped to that same TrackedVariant.
                                val tracked = entries[oldList[i]] as TrackedVariant
                                val newUri = newList[i] as Uri
                                tracked.variant.pathwayUris.put(cloneId, newUri)
                                val states = tracked.uriStates
                                // A URI shared by several pathways keeps one UriState whose set of
                                // pathway ids grows; a URI not seen before gets a new state bound
                                // to the tracked variant's owner.
                                val state = states[newUri] as UriState?
                                if (state == null) {
                                    states.put(newUri, UriState(tracked.owner, newUri, cloneId))
                                } else {
                                    state.pathwayIds.add(cloneId)
                                }
                                entries.put(newUri, tracked)
                            }
                        }
                    }
                }
                // The order is replaced even when the update added no clone.
                playlist.pathwayOrder = update.pathwayOrder
                playlist.refresh(-9223372036854775807L)
            }
            2 -> {
                val job = target as BatchJob
                // The list may be null and is passed to the job's handler unchanged.
                val items = arg as ArrayList<*>?
                job.handler.handle(items)
            }
            3 -> {
                val holder = target as VideoOutput.FrameRendererImpl
                // Forwards the possibly null frame size to the listener of the VideoOutput reached
                // through the holder.
                val size = arg as VideoSize?
                (holder.outer as VideoOutput).listener.onVideoSizeChanged(size)
            }
            4 -> {
                val events = target as VideoEvents
                val size = arg as VideoSize?
                val listener = events.listener as PlayerListener
                val player = listener.player
                // The size is stored before the dispatch, so listeners that read the player during
                // event 25 already see the new value.
                player.frameSize = size
                player.listeners.dispatch(25, FrameSizeEvent(size))
            }
            5 -> {
                val events = target as VideoEvents
                val format = arg as Format?
                val listener = events.listener as PlayerListener
                val player = listener.player
                // The format is kept on the player before analytics records event 1017 at the
                // current reading time.
                player.videoFormat = format
                val analytics = player.analytics
                analytics.send(analytics.readingTime(), 1017, IndexedEvent(2))
            }
            6 -> {
                val events = target as VideoEvents
                val stats = arg as DecoderStats
                // taking the lock makes the latest counter values visible
                synchronized(stats) {}
                val listener = events.listener as PlayerListener
                val player = listener.player
                val analytics = player.analytics
                // One timestamp, taken for the current reading period, serves both as the send
                // time and inside the event payload.
                val time = analytics.timeFor(analytics.periods.reading as MediaPeriod.Id)
                analytics.send(time, 1020, SharedCallback(time, stats))
                // Clears the format that kind 5 stored, only after the event has been sent.
                player.videoFormat = null
            }
            7 -> {
                val events = target as VideoEvents
                val notice = arg as PlayerNotice?
                val listener = events.listener as PlayerListener
                CodecParameterListenerManager.onParametersChanged(listener.player.noticeTarget, notice)
            }
            8 -> {
                val flusher = target as ReportFlusher
                val latch = arg as CountDownLatch
                try {
                    val transport = flusher.transport
                    val priority = SendPriority.HIGHEST
                    // The upload goes through the transport's target, re-created with the highest
                    // send priority.
                    val context = (transport.target as TransportTarget).withPriority(priority)
                    TransportHub.instance().uploader.upload(context, 1)
                } catch (e: Exception) {
                    // best effort; the latch is released either way
                }
                latch.countDown()
            }
            9 -> (target as FutureRelay).follow(arg as ListenableFuture<*>?)
            // Completes the relay with a collection that may be null.
            10 -> (target as FutureRelay).complete(arg as ImmutableCollection<*>?)
            11 -> {
                val appName = target as String?
                val source = arg as TaskSource
                val done = Unit
                // Success and IllegalStateException both complete the source with Unit. That catch
                // must come before the general Exception catch because it is a subclass; otherwise
                // it would be reported as an error.
                try {
                    AppInstance.named(appName).delete()
                    source.setResult(done)
                } catch (e: IllegalStateException) {
                    source.setResult(done)
                } catch (e: Exception) {
                    source.setError(e)
                }
            }
            12 -> {
                val cache = target as PrefsCache
                val context = arg as Context?
                if (cache.prefs == null && context != null) {
                    // Preferences are opened at most once, and only when a context is supplied;
                    // mode 0 is Context.MODE_PRIVATE.
                    cache.prefs = context.getSharedPreferences("FirebasePerfSharedPrefs", 0)
                }
            }
            13 -> {
                val sink = target as EventChannel.EventSink
                val text = arg as String?
                (sink as BufferedSink).sendText(text)
            }
            14 -> {
                val call = target as CrashCall
                val plugin = arg as CrashPlugin?
                try {
                    val controller = CrashReporter.instance().core.controller
                    // compareAndSet lets only the first caller on this controller take the
                    // unsent-reports task; every later call logs a warning and receives an already
                    // completed false.
                    val task = if (!controller.unsentCheckStarted.compareAndSet(false, true)) {
                        Log.w(
                            "FirebaseCrashlytics",
                            "checkForUnsentReports should only be called once per execution.",
                            null
                        )
                        TaskUtil.completed(false)
                    } else {
                        controller.unsentReports.task
                    }
                    // The awaited Boolean is checked by Outcome.failureOf: a non-null failure is
                    // sent as an error reply, and otherwise the Boolean is sent as the success
                    // value.
                    val result = TaskUtil.await(task) as Boolean?
                    val reply = call.reply
                    val error = Outcome.failureOf(result)
                    if (error != null) {
                        reply.reply(Replies.failure(error))
                    } else {
                        reply.reply(Replies.success(result))
                    }
                } catch (e: Exception) {
                    // Any exception, including one raised while awaiting, is passed to
                    // CrashPlugin.fail together with the call.
                    CrashPlugin.fail(call, e)
                }
            }
            15 -> {
                val call = target as CrashCall
                val plugin = arg as CrashPlugin?
                try {
                    // Replies with the crashed-last-run value read from the shared reporter core.
                    val crashed = CrashReporter.instance().core.crashedLastRun
                    val reply = call.reply
                    val error = Outcome.failureOf(crashed)
                    if (error != null) {
                        reply.reply(Replies.failure(error))
                    } else {
                        reply.reply(Replies.success(crashed))
                    }
                } catch (e: Exception) {
                    CrashPlugin.fail(call, e)
                }
            }
            16 -> {
                val call = target as CrashCall
                val plugin = arg as CrashPlugin?
                try {
                    val controller = CrashReporter.instance().core.controller
                    // Offers false to sendDecision and then replies success with null.
                    controller.sendDecision.offer(false)
                    val decisionTask = controller.decisionSeen.task
                    val done = Unit
                    val reply = call.reply
                    val error = Outcome.failureOf(done)
                    if (error != null) {
                        reply.reply(Replies.failure(error))
                    } else {
                        reply.reply(Replies.success(null))
                    }
                } catch (e: Exception) {
                    CrashPlugin.fail(call, e)
                }
            }
            17 -> {
                val call = target as CrashCall
                val plugin = arg as CrashPlugin?
                try {
                    val controller = CrashReporter.instance().core.controller
                    // Mirrors kind 16, except that true is offered to sendDecision.
                    controller.sendDecision.offer(true)
                    val decisionTask = controller.decisionSeen.task
                    val done = Unit
                    val reply = call.reply
                    val error = Outcome.failureOf(done)
                    if (error != null) {
                        reply.reply(Replies.failure(error))
                    } else {
                        reply.reply(Replies.success(null))
                    }
                } catch (e: Exception) {
                    CrashPlugin.fail(call, e)
                }
            }
            18 -> {
                val job = target as PerfJob
                val source = arg as TaskSource
                try {
                    job.execute()
                    // The source receives null on a normal return and the exception otherwise, so
                    // anyone waiting on it gets an outcome either way.
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setError(e)
                }
            }
            // Sends a list, which may be null, through the buffered sink.
            19 -> (target as BufferedSink).sendList(arg as ArrayList<*>?)
            20 -> {
                val container = target as ViewGroup
                container.endViewTransition(null)
                throw NullPointerException()
            }
            // Hands the argument, which may be null, to the receiver.
            21 -> (target as Receiver).accept(arg as MediaSourceEventListener?)
            22 -> (target as ProgressiveMediaPeriod).setSeekMap(arg as SourceEvent?)
            23 -> {
                val trace = target as AppStartTrace
                val builder: GeneratedMessageLite.Builder = arg as TraceRecordBuilder
                trace.transportManager.record(
                    builder.build() as TraceRecord,
                    ProcessState.FOREGROUND_BACKGROUND
                )
            }
            24 -> {
                val call = target as PerfCall
                val plugin = arg as PerfPlugin?
                val traces = PerfPlugin.traces
                try {
                    val configured = PerfSettings.instance().collectionEnabled
                    // An explicit collection setting takes precedence, and a null setting defers
                    // to the primary app instance. Example: configured false gives false, while
                    // configured null with the instance enabled gives true.
                    val enabled = configured ?: AppInstance.primary().isCollectionEnabled()
                    val reply = call.reply
                    val error = Outcome.failureOf(enabled)
                    if (error != null) {
                        // Unlike the crash kinds, failures here are wrapped with wrapError rather than
                        // Replies.failure.
                        reply.reply(GeneratedAndroidFirebasePerformancePigeonUtils.wrapError(error))
                    } else {
                        reply.reply(Replies.success(enabled))
                    }
                } catch (e: Exception) {
                    PerfPlugin.fail(call, e)
                }
            }
            // Kinds 25 to 28 pass their pair directly to static engine helpers. Any kind not
            // matched above reaches replyBytes and therefore needs a MethodChannel.Result target and a
            // ByteArray argument, or null when there are no bytes.
            25 -> SvidEngine.runReader(
                target as SvidEngine, arg as Ref.ObjectRef<*>
            )
            26 -> SvidEngine.sendMapSuccess(
                target as MethodChannel.Result,
                arg as Map<*, *>
            )
            27 -> SvidEngine.enqueueTask(
                target as SvidEngine, arg as FutureTask<*>
            )
            28 -> SvidEngine.notifySinks(
                target as SvidEngine, arg as Map<*, *>
            )
            else -> SvidPlayer.replyBytes(
                target as MethodChannel.Result, arg as ByteArray?
            )
        }
    }
}
