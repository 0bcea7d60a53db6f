/*
 * Stand-ins for Sentry's scope cache (io.sentry.cache): CacheStrategy (b_2) and
 * PersistingScopeObserver (f_2) with their options, and CacheUtils (a_2).
 */
package io.sentry.cache

import io.sentry.SentryOptions
import java.io.File

abstract class b_2(@JvmField val x: SentryOptions)

class f_2(@JvmField val a: SentryOptions)

object a_2 {
    /** ensureCacheDir: the named folder under the options' cache dir, made if missing; null without one. */
    @JvmStatic
    fun b(options: SentryOptions, name: String): File? {
        val root = options.cacheDirPath ?: return null
        return File(root, name).also { it.mkdirs() }
    }
}
