/*
 * Wraps a deferred call in a Runnable. Each instance keeps a mode, an integer index, a target and
 * a payload, and run() uses the mode to choose how to cast target and payload and which method
 * receives them. The casts are unchecked, so each mode must be paired with the matching target and
 * payload types, or run() throws ClassCastException. All four fields are read-only, so one
 * instance can be posted repeatedly.
 */
package com.syviria.app

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.RemoteException
import android.util.Pair
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.browser.customtabs.EngagementSignalsCallback
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.MediaSourceList
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.session.MediaControllerImplBase
import androidx.media3.session.SessionResult
import com.google.common.base.Preconditions
import com.google.common.util.concurrent.ListenableFuture
import com.syviria.app.newpipe.YoutubeMediaSource
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutionException

class TaskDispatcher : Runnable {
    /**
     * Values 0 to 8 each have their own case in run(); any other value falls to the final branch.
     */
    val mode: Int
    val index: Int
    val target: Any?
    val payload: Any?

    internal constructor(index: Int, target: YoutubeMediaSource, payload: Any?) {
        // This constructor always sets mode 1, so its target reaches deliverPreparedSource.
        this.mode = 1
        this.index = index
        this.target = target
        this.payload = payload
    }

    /**
     * This constructor matches the next one, except that index comes before payload here.
     */
    constructor(target: Any?, index: Int, payload: Any?, mode: Int) {
        this.mode = mode
        this.index = index
        this.target = target
        this.payload = payload
    }

    constructor(target: Any?, payload: Any?, index: Int, mode: Int) {
        this.mode = mode
        this.index = index
        this.target = target
        this.payload = payload
    }

    override fun run() {
        when (this.mode) {
            0 -> {
                val activity = target as MainActivity
                val notes = payload as String?
                MainActivity.sendInstallStatus(activity, index, notes)
            }

            1 -> {
                val mediaSource = target as YoutubeMediaSource
                val data = payload
                YoutubeMediaSource.deliverPreparedSource(index, mediaSource, data)
            }

            2 -> {
                // An index with no key does nothing. If keyToCallback has no entry for the key, or
                // the entry has no callback, the data is parked in parsedPendingResults and the key
                // is dropped from pendingResults. Otherwise the data is delivered only when
                // removing the key from launchedKeys succeeds.
                val lifecycleCaller = target as ActivityResultRegistry
                val data = (payload as ActivityResultContract.SynchronousResult).value

                val key: String? = lifecycleCaller.rcToKey[index]

                if (key != null) {
                    val info = lifecycleCaller.keyToCallback[key]
                    if (info?.callback == null) {
                        lifecycleCaller.pendingResults.remove(key)
                        lifecycleCaller.parsedPendingResults.put(key, data)
                    } else {
                        if (lifecycleCaller.launchedKeys.remove(key)) {
                            info.callback.onActivityResult(data)
                        }
                    }
                }
            }

            3 -> {
                val lifecycleOwner = target as ActivityResultRegistry
                val senderException = payload as IntentSender.SendIntentException
                // Puts the send exception in an Intent under the activity-result intent-sender
                // action and extra, then passes it to the target with the index and 0.
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        senderException
                    )

                lifecycleOwner.dispatchResult(index, 0, intent)
            }

            4 -> {
                val clients = target as CopyOnWriteArraySet<ListenerSet.ListenerHolder>
                val callback = payload as ListenerSet.Event

                // Iteration runs over a snapshot of the set, so entries added or removed by
                // callbacks do not disturb the loop. Released entries are skipped. For the rest,
                // an index of -1 skips flagsBuilder.add, and needsIterationFinishedEvent becomes
                // true before the callback gets the listener.
                for (relinquishable in clients) {
                    if (relinquishable.released) {
                        continue
                    }
                    val num = index
                    if (num != -1) {
                        relinquishable.flagsBuilder.add(num)
                    }
                    relinquishable.needsIterationFinishedEvent = true
                    callback.invoke(relinquishable.listener)
                }
            }

            5 -> {
                val sessionManager = target as MediaSourceList.ForwardingEventListener
                // The pair's halves become the first two arguments and the index the third. The
                // nullable casts let either half be null.
                val request = payload as Pair<*, *>
                sessionManager.mediaSourceList.eventListener.onDrmSessionAcquired(
                    request.first as Int?,
                    request.second as MediaPeriod.Id?,
                    index
                )
            }

            6 -> {
                val mcImpl = target as MediaControllerImplBase
                val result = payload as ListenableFuture<SessionResult>
                val num = index
                // get() blocks until the future completes. A cancellation turns into a skipped
                // result, and a failure or interruption into an unknown error.
                val sessionResult = try {
                    val r = result.get()
                    Preconditions.checkNotNull(r, "SessionResult must not be null")
                    r
                } catch (e: CancellationException) {
                    Log.w(
                        "MCImplBase",
                        "Session operation cancelled",
                        e
                    )
                    SessionResult(SessionResult.RESULT_INFO_SKIPPED)
                } catch (e: ExecutionException) {
                    Log.w(
                        "MCImplBase",
                        "Session operation failed",
                        e
                    )
                    SessionResult(SessionResult.RESULT_ERROR_UNKNOWN)
                } catch (e: InterruptedException) {
                    Log.w(
                        "MCImplBase",
                        "Session operation failed",
                        e
                    )
                    SessionResult(SessionResult.RESULT_ERROR_UNKNOWN)
                }
                // If iSession is null, the result is dropped. A RemoteException during sending is
                // logged, not rethrown.
                var controller = mcImpl.iSession
                if (controller != null) {
                    try {
                        controller.onControllerResult(mcImpl.controllerStub, num, sessionResult.toBundle())
                    } catch (e: RemoteException) {
                        Log.w("MCImplBase", "Error in sending")
                    }

                }
            }

            7 -> {
                val dsl = target as DrmSessionEventListener.EventDispatcher
                val handler = this.payload as DrmSessionEventListener
                // The target supplies the first two arguments from its windowIndex and
                // mediaPeriodId fields.
                handler.onDrmSessionAcquired(dsl.windowIndex, dsl.mediaPeriodId, this.index)
            }

            8 -> {
                val scrollCallback = this.target as EngagementSignalsCallback
                val bundle = this.payload as Bundle
                scrollCallback.onGreatestScrollPercentageIncreased(this.index, bundle)
            }

            else -> ((target as X5.k_2).d as x1.b_2).i(index, payload)
        }
    }
}
