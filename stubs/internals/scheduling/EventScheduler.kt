/*
 * Stand-in for datatransport's DefaultScheduler: its backend registry, synchronization guard and
 * logger; persisted keeps the events its critical sections store.
 */
package scheduling

import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Logger
import transport.TransportTarget

class EventScheduler(@JvmField val guard: Any?) {
    @JvmField val backendRegistry = Registry()
    @JvmField val persisted = CopyOnWriteArrayList<Pair<TransportTarget, Any?>>()

    /** BackendRegistry: the backend for a name, or null. */
    class Registry {
        @JvmField val backends = HashMap<String, Any?>()

        fun get(name: String): Any? = backends[name]
    }

    companion object {
        @JvmField val logger: Logger = Logger.getLogger("DefaultScheduler")
    }
}
