/*
 * Stand-ins for Sentry Android internals next to the bundle K_2: LifecycleWatcher (M_2, the time
 * of the last session update) and BuildInfoProvider (B_2).
 */
package io.sentry.android.core

import java.util.concurrent.atomic.AtomicLong

class M_2 {
    @JvmField val x = AtomicLong()
}

class B_2
