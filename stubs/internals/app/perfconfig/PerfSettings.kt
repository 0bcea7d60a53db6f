/* Stand-in for FirebasePerformance (one shared instance): collectionEnabled is the forced setting, null when unset. */
package app.perfconfig

class PerfSettings private constructor() {
    @JvmField @Volatile var collectionEnabled: Boolean? = null

    companion object {
        private val shared = PerfSettings()

        @JvmStatic
        fun instance() = shared
    }
}
