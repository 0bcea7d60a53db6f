/*
 * Stand-ins for Play services measurement internals (com.google.android.gms.internal.measurement):
 * the flags SharedFactory reads (each answers its default), the user-property task j3_2, and a5_2,
 * an R8-merged class that here plays Sentry's PropagationContext (a new trace id y and span id z).
 */
package com.google.android.gms.internal.measurement

import app.dispatch2.AnalyticsBridge
import com.google.common.base.Supplier

/** A flag of the given default: get() answers it. */
class Flag<T>(private val default: T) : Supplier<T> {
    override fun get(): T = default
}

class f1_2 {
    companion object {
        @JvmField val y: Supplier<Any?> = Flag(null)
    }
}

class h1_2 {
    fun g(default: Long, name: String, id: Int): Supplier<Any?> = Flag(default)

    companion object {
        @JvmField val a = h1_2()
    }
}

class U1_2 {
    companion object {
        @JvmField val y: Supplier<Any?> = Flag(null)
    }
}

class W1_2 {
    fun b(id: Int, name: String, default: Boolean): Supplier<Any?> = Flag(default)

    companion object {
        @JvmField val a = W1_2()
    }
}

/** Holder chain: y.x.x is the flags object e2_2. */
class d2_2<T>(@JvmField val x: T) {
    companion object {
        @JvmField val y = d2_2(d2_2<Any?>(e2_2()))
    }
}

class e2_2

class f2_2 {
    companion object {
        @JvmField val a: Supplier<Any?> = Flag(true)
    }
}

/** Sets one user property on the measurement object. */
class j3_2(
    private val measurement: AnalyticsBridge.Measurement,
    private val name: String,
    private val value: String?,
    private val kind: Int
) : Runnable {
    override fun run() {
        measurement.userProperties[name] = value
    }
}

class a5_2(@JvmField val kind: Int) {
    @JvmField val y: Any? = io.sentry.protocol.SentryId()
    @JvmField val z: Any? = io.sentry.SpanId()
}
