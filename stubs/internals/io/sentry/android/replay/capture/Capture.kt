/*
 * Stand-ins for Sentry replay's capture strategies (io.sentry.android.replay.capture):
 * BaseCaptureStrategy with its replay id, screen delegate, options and executor, the buffer and
 * session strategies, and the screen-change lambda (OnChangeTask).
 */
package io.sentry.android.replay.capture

import io.sentry.SentryOptions
import io.sentry.protocol.SentryId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

abstract class BaseCaptureStrategy(@JvmField val options: SentryOptions) {
    var currentReplayId = SentryId()
    /** The delegate of screenAtStart. */
    @JvmField val screenAtStartDelegate = ScreenDelegate(AtomicReference(null), this, "currentScreen")
    private val persistingExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "SentryReplayPersister").apply { isDaemon = true } }
    }

    /** The screenAtStart property delegate: the value, its owner strategy and the property name. */
    class ScreenDelegate(
        @JvmField val value: AtomicReference<String?>,
        @JvmField val owner: BaseCaptureStrategy,
        @JvmField val propertyName: String
    )

    companion object {
        /** The persisting executor of a strategy. */
        @JvmStatic
        fun getPersistingExecutor(owner: BaseCaptureStrategy): ExecutorService = owner.persistingExecutor
    }
}

class BufferCaptureStrategy(options: SentryOptions) : BaseCaptureStrategy(options)

class SessionCaptureStrategy(options: SentryOptions) : BaseCaptureStrategy(options)

/** The { onChange(name, old, new) } lambda; R8 kept only the values, so it has nothing to call. */
class OnChangeTask(
    @JvmField val old: Any?,
    @JvmField val new: Any?,
    @JvmField val name: String,
    @JvmField val kind: Int
) : () -> Unit {
    override fun invoke() {}
}
