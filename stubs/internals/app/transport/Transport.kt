/*
 * Stand-ins for datatransport: TransportContext (TransportTarget: backend name and priority) and
 * TransportRuntime (TransportHub, one shared instance) whose uploader keeps what it uploaded.
 */
package app.transport

import app.priority.SendPriority
import java.util.concurrent.CopyOnWriteArrayList

class TransportTarget(@JvmField val backendName: String, @JvmField val priority: SendPriority = SendPriority.DEFAULT) {
    fun withPriority(priority: SendPriority) = TransportTarget(backendName, priority)
}

class TransportHub private constructor() {
    @JvmField val uploader = Uploader()

    class Uploader {
        @JvmField val uploaded = CopyOnWriteArrayList<TransportTarget>()

        fun upload(context: TransportTarget, attempt: Int) {
            uploaded.add(context)
        }
    }

    companion object {
        private val shared = TransportHub()

        @JvmStatic
        fun instance() = shared
    }
}
