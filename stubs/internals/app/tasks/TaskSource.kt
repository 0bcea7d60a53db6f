/*
 * Stand-in for Play services TaskCompletionSource: task completes once; setResult and setError
 * (also called setException) throw when it already has, offer (trySetResult) answers false.
 */
package app.tasks

import com.google.android.gms.tasks.TaskImpl

class TaskSource {
    @JvmField val task = TaskImpl()

    fun setResult(value: Any?) = check(task.complete(value, null)) { "Task is already complete" }

    fun setError(e: Exception) = check(task.complete(null, e)) { "Task is already complete" }

    fun setException(e: Exception) = setError(e)

    fun offer(value: Any?) = task.complete(value, null)
}
