/* Stand-in for Firebase Performance's DeviceCacheManager: prefs is its SharedPreferences, opened once. */
package app.perfcache

import android.content.SharedPreferences

class PrefsCache {
    @JvmField @Volatile var prefs: SharedPreferences? = null
}
