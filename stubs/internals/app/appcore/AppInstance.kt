/*
 * Stand-in for FirebaseApp: named instances registered on creation; named() throws
 * IllegalStateException for a name that is not there, as getInstance(name) does.
 */
package app.appcore

import java.util.concurrent.ConcurrentHashMap

class AppInstance(@JvmField val name: String = DEFAULT) {
    @JvmField var collectionEnabled = true

    init {
        apps[name] = this
    }

    fun delete() {
        apps.remove(name, this)
    }

    fun isCollectionEnabled() = collectionEnabled

    companion object {
        const val DEFAULT = "[DEFAULT]"
        private val apps = ConcurrentHashMap<String, AppInstance>()

        @JvmStatic
        fun named(name: String?): AppInstance =
            apps[name ?: DEFAULT] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")

        @JvmStatic
        fun primary() = named(DEFAULT)
    }
}
