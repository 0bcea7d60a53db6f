/* Stand-in for Firebase Performance's RemoteConfigManager: one shared instance. */
package com.google.firebase.perf.config

class RemoteConfigManager private constructor() {
    companion object {
        private val shared = RemoteConfigManager()

        @JvmStatic
        fun getInstance() = shared
    }
}
