/* Stand-in for DefaultScheduler's critical section: persists the event for its context and returns null. */
package jobs

import scheduling.EventScheduler
import transport.TransportTarget

class CriticalTask(
    private val kind: Int,
    private val scheduler: EventScheduler,
    private val context: TransportTarget,
    private val event: Any?
) {
    fun execute(): Any? {
        scheduler.persisted.add(context to event)
        return null
    }
}
