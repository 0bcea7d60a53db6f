/*
 * Stand-ins for Sentry's core (io.sentry), under the names the decompiled bundles give them:
 * scope callbacks, IScope, the level and logger, options, span context and ids, envelopes.
 */
package io.sentry

import android.os.Looper
import io.sentry.protocol.t_2
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** ScopeCallback.run(IScope). */
interface J0_2 { fun g(scope: K_2) }

/** Scope.IWithPropagationContext.accept(PropagationContext). */
interface H0_2 { fun h(unused: PropagationContext?) }

/** A Sentry interface the bundle implements without any method of it left. */
interface r1_2

/** IScope. */
interface K_2

/** SentryLevel; the bundle calls it i1_2. */
enum class SentryLevel { INFO, ERROR }
typealias i1_2 = SentryLevel

/** ILogger: log(level, message, throwable); n and f are the bundle's names for two forms of it. */
interface ILogger {
    fun log(level: SentryLevel, message: String, throwable: Throwable?)
    fun n(level: SentryLevel, message: String) = log(level, message, null)
    fun f(level: SentryLevel, message: String, throwable: Throwable?) = log(level, message, throwable)
}

/** SentryOptions: the settings the bundles read; the logger writes to the Android log. */
open class SentryOptions {
    @JvmField var cacheDirPath: String? = null
    @JvmField var maxBreadcrumbs = 100
    private val serializer = Any()
    private val observers = CopyOnWriteArrayList<L_2>()
    private val logger = object : ILogger {
        override fun log(level: SentryLevel, message: String, throwable: Throwable?) {
            android.util.Log.println(if (level == SentryLevel.ERROR) 6 else 4, "Sentry", message + (throwable?.let { ": $it" } ?: ""))
        }
    }

    fun getSerializer(): Any = serializer
    fun getLogger(): ILogger = logger
    fun getMaxBreadcrumbs(): Int = maxBreadcrumbs
    fun getMainThreadChecker() = MainThreadChecker { Looper.myLooper() == Looper.getMainLooper() }
    fun getScopeObservers(): MutableList<L_2> = observers

    /** MainThreadChecker: a() is isMainThread(). */
    fun interface MainThreadChecker { fun a(): Boolean }
}

/** IScopeObserver.setTrace(SpanContext, IScope). */
interface L_2 { fun b(spanContext: M1, scope: K_2) }

/** SpanContext; F is the origin. */
class M1(
    traceId: t_2,
    spanId: O1_2,
    @JvmField val operation: String,
    parentSpanId: O1_2?,
    @JvmField val description: Any?
) {
    @JvmField var F: String? = null
}

/** SpanId: 16 random hex digits. */
class O1_2 {
    private val value = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
    override fun toString() = value
}

/** SentryEnvelope; R8 also moved CodecParameterListenerManager.onParametersChanged here as a(). */
class g1_2 {
    companion object {
        /** Hands the codec parameters to the listener manager, which keeps the latest. */
        @JvmStatic
        fun a(manager: Any?, parameters: Any?) {
            @Suppress("UNCHECKED_CAST")
            (manager as AtomicReference<Any?>).set(parameters)
        }
    }
}

/** SentryEnvelopeItem. */
class b1_2

/** DataCategory. */
class h_2
