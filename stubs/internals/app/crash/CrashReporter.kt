/*
 * Stand-in for FirebaseCrashlytics (one shared instance) and its core: the controller's report
 * decisions, custom and internal keys, log lines and recorded errors, the common worker (tasks
 * run in order on one daemon thread) and the start time. The bundles also call it
 * crashcore.CrashClient.
 */
package app.crash

import app.tasks.TaskSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class CrashReporter private constructor() {
    @JvmField val core = Core()

    class Core {
        @JvmField val controller = Controller()
        @JvmField var crashedLastRun = false
        @JvmField val workers = Workers()
        @JvmField val startTime = System.currentTimeMillis()
    }

    class Controller {
        @JvmField val unsentCheckStarted = AtomicBoolean()
        @JvmField val unsentReports = TaskSource()
        @JvmField val sendDecision = TaskSource()
        @JvmField val decisionSeen = TaskSource()
        @JvmField val keys = ConcurrentHashMap<String, String>()
        @JvmField val internalKeys = ConcurrentHashMap<String, String>()
        @JvmField val log = CopyOnWriteArrayList<String>()
        @JvmField val errors = CopyOnWriteArrayList<Throwable>()
        @JvmField val fatals = CopyOnWriteArrayList<Throwable>()
    }

    class Workers {
        @JvmField val common = Worker()
    }

    class Worker {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "crash-worker").apply { isDaemon = true } }

        fun submit(task: Runnable) = executor.submit(task)

        fun enqueue(task: Runnable) = executor.execute(task)
    }

    companion object {
        private val shared by lazy { CrashReporter() }

        @JvmStatic
        fun instance() = shared

        @JvmStatic
        fun getInstance() = shared
    }
}
