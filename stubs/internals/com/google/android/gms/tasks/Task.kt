/*
 * Stand-ins for Play services tasks: Task, its internal implementation TaskImpl that completes
 * once (getResult reads it), Continuation and SuccessContinuation.
 */
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

abstract class Task

class TaskImpl : Task() {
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

    fun getResult(): Any? {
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

interface Continuation { fun then(task: Task?): Any? }

interface SuccessContinuation { fun then(result: Any?): TaskImpl }
