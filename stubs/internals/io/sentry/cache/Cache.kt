/*
 * Stand-ins for Sentry's scope cache (io.sentry.cache): CacheStrategy and PersistingScopeObserver
 * with their options, and CacheUtils.
 */
package io.sentry.cache

import io.sentry.SentryOptions
import java.io.File

abstract class CacheStrategy(@JvmField val options: SentryOptions)

class PersistingScopeObserver(@JvmField val options: SentryOptions)

object CacheUtils {
    /** The named folder under the options' cache dir, made if missing; null without one. */
    @JvmStatic
    fun ensureCacheDir(options: SentryOptions, name: String): File? {
        val root = options.cacheDirPath ?: return null
        return File(root, name).also { it.mkdirs() }
    }
}
