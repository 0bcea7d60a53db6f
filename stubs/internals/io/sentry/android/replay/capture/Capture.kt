/*
 * Stand-ins for Sentry replay's capture strategies (io.sentry.android.replay.capture):
 * BaseCaptureStrategy (e_2) with its replay id, screen delegate, options and executor, the buffer
 * (h_2) and session (q_2) strategies, and the screen-change lambda (b_2).
 */
package io.sentry.android.replay.capture

import io.sentry.SentryOptions
import io.sentry.protocol.t_2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

abstract class e_2(@JvmField val a: SentryOptions) {
    @JvmField var currentReplayId = t_2()
    @JvmField val l = ScreenDelegate(AtomicReference(null), this, "currentScreen")
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "SentryReplayPersister").apply { isDaemon = true } }
    }

    /** getCurrentReplayId. */
    fun i(): t_2 = currentReplayId

    /** The screenAtStart property delegate: b holds the value, c the owner, d the name. */
    class ScreenDelegate(
        @JvmField val b: AtomicReference<String?>,
        @JvmField val c: e_2,
        @JvmField val d: String
    )

    companion object {
        /** The persisting executor of a strategy. */
        @JvmStatic
        fun g(owner: e_2): ExecutorService = owner.executor
    }
}

class h_2(options: SentryOptions) : e_2(options)

class q_2(options: SentryOptions) : e_2(options)

/** The { onChange(name, old, new) } lambda; R8 kept only the values, so it has nothing to call. */
class b_2(
    @JvmField val old: Any?,
    @JvmField val new: Any?,
    @JvmField val name: String,
    @JvmField val kind: Int
) : () -> Unit {
    override fun invoke() {}
}
