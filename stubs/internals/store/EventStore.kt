/* Stand-in for datatransport's SynchronizationGuard: runs a critical section under one lock. */
package store

import jobs.CriticalTask

open class EventStore {
    @Synchronized
    fun runCriticalSection(task: CriticalTask): Any? = task.execute()
}
