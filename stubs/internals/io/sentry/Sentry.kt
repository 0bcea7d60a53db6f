/*
 * Stand-ins for Sentry's core (io.sentry): ScopeCallback, IScope, Session, the level and logger,
 * options, the scope observer, span context and ids, envelopes and what client reports count.
 */
package io.sentry

import android.os.Looper
import io.sentry.protocol.SentryId
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

interface ScopeCallback { fun run(scope: IScope) }

/** A Sentry interface the bundle implements without any method of it left (unidentified). */
interface r1_2

interface IScope

/** Session; started is its start. */
class Session {
    @JvmField var started: Date? = null
}

enum class SentryLevel { INFO, ERROR }

/** ILogger: log(level, message, throwable), and log(level, message, args) without a throwable. */
interface ILogger {
    fun log(level: SentryLevel, message: String, throwable: Throwable?)
    fun log(level: SentryLevel, message: String, vararg args: Any?) = log(level, message, null as Throwable?)
}

/** SentryOptions: the settings the bundles read; the logger writes to the Android log. */
open class SentryOptions {
    @JvmField var cacheDirPath: String? = null
    @JvmField var maxBreadcrumbs = 100
    private val serializer = Any()
    private val observers = CopyOnWriteArrayList<IScopeObserver>()
    private val logger = object : ILogger {
        override fun log(level: SentryLevel, message: String, throwable: Throwable?) {
            android.util.Log.println(if (level == SentryLevel.ERROR) 6 else 4, "Sentry", message + (throwable?.let { ": $it" } ?: ""))
        }
    }

    fun getSerializer(): Any = serializer
    fun getLogger(): ILogger = logger
    fun getMaxBreadcrumbs(): Int = maxBreadcrumbs
    fun getMainThreadChecker() = MainThreadChecker { Looper.myLooper() == Looper.getMainLooper() }
    fun getScopeObservers(): MutableList<IScopeObserver> = observers

    /** Sentry's IMainThreadChecker. */
    fun interface MainThreadChecker { fun isMainThread(): Boolean }
}

interface IScopeObserver { fun setTrace(spanContext: SpanContext, scope: IScope) }

class SpanContext(
    traceId: SentryId,
    spanId: SpanId,
    @JvmField val operation: String,
    parentSpanId: SpanId?,
    @JvmField val description: Any?
) {
    @JvmField var origin: String? = null
}

/** SpanId: 16 random hex digits. */
class SpanId {
    private val value = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
    override fun toString() = value
}

class SentryEnvelope

class SentryEnvelopeItem

class DataCategory
