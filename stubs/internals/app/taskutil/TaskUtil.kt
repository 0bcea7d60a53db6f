/* Stand-in for Play services Tasks: completed is forResult, await blocks for the result. */
package app.taskutil

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskImpl
import com.google.android.gms.tasks.Tasks

object TaskUtil {
    @JvmStatic
    fun completed(value: Any?) = Tasks.forResult(value)

    @JvmStatic
    fun await(task: Task): Any? = (task as TaskImpl).await()
}
