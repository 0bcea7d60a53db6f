/*
 * Stand-ins for Play services tasks (package L2 in the bundles): Task (h_2), its implementation
 * q_2 that completes once (f() is getResult), Continuation (a_2) and SuccessContinuation (g_2).
 */
package L2

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

abstract class h_2

class q_2 : h_2() {
    private val done = CountDownLatch(1)
    @Volatile private var result: Any? = null
    @Volatile private var error: Exception? = null

    /** Completes with a value or an exception; false when already complete. */
    fun complete(value: Any?, failure: Exception?): Boolean = synchronized(this) {
        if (done.count == 0L) return false
        result = value
        error = failure
        done.countDown()
        true
    }

    fun f(): Any? {
        check(done.count == 0L) { "Task is not yet complete" }
        error?.let { throw RuntimeException(it) }
        return result
    }

    /** Tasks.await: blocks until complete. */
    fun await(): Any? {
        done.await()
        error?.let { throw ExecutionException(it) }
        return result
    }
}

interface a_2 { fun c(task: h_2?): Any? }

interface g_2 { fun l(result: Any?): q_2 }
