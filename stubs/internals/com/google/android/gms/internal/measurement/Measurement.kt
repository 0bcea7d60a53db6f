/*
 * Stand-ins for Play services measurement internals (com.google.android.gms.internal.measurement),
 * named by their use: the flag groups and flag factories SharedFactory reads (each flag answers its
 * default) and the task that sets one user property (UserPropertyTask).
 */
package com.google.android.gms.internal.measurement

import app.dispatch2.AnalyticsBridge
import com.google.common.base.Supplier

/** A flag of the given default: get() answers it. */
class Flag<T>(private val default: T) : Supplier<T> {
    override fun get(): T = default
}

/** The group of the long flags: supplier hands out its flags object. */
class LongFlagGroup {
    companion object {
        @JvmField val supplier: Supplier<Any?> = Flag(null)
    }
}

/** Makes a long flag of a default, a name and an id. */
class LongFlagFactory {
    fun create(default: Long, name: String, id: Int): Supplier<Any?> = Flag(default)

    companion object {
        @JvmField val instance = LongFlagFactory()
    }
}

/** The group of the boolean flags: supplier hands out its flags object. */
class BooleanFlagGroup {
    companion object {
        @JvmField val supplier: Supplier<Any?> = Flag(null)
    }
}

/** Makes a boolean flag of an id, a name and a default. */
class BooleanFlagFactory {
    fun create(id: Int, name: String, default: Boolean): Supplier<Any?> = Flag(default)

    companion object {
        @JvmField val instance = BooleanFlagFactory()
    }
}

/** Holder chain: instance.value.value is the flags object FlagsImpl. */
class FlagsHolder<T>(@JvmField val value: T) {
    companion object {
        @JvmField val instance = FlagsHolder(FlagsHolder<Any?>(FlagsImpl()))
    }
}

class FlagsImpl

/** Holds one boolean flag that answers true. */
class BooleanFlagHolder {
    companion object {
        @JvmField val flag: Supplier<Any?> = Flag(true)
    }
}

/** Sets one user property on the measurement object. */
class UserPropertyTask(
    private val measurement: AnalyticsBridge.Measurement,
    private val name: String,
    private val value: String?,
    private val kind: Int
) : Runnable {
    override fun run() {
        measurement.userProperties[name] = value
    }
}
