/*
 * Stand-ins for Sentry Android internals next to the bundle SharedCallback: LifecycleWatcher (the
 * time of the last session update) and BuildInfoProvider.
 */
package io.sentry.android.core

import java.util.concurrent.atomic.AtomicLong

class LifecycleWatcher {
    @JvmField val lastUpdatedSession = AtomicLong()
}

class BuildInfoProvider
