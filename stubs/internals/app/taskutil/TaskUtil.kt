/* Stand-in for Play services Tasks: completed is forResult, await blocks for the result. */
package app.taskutil

object TaskUtil {
    @JvmStatic
    fun completed(value: Any?) = z2.a_2.v(value)

    @JvmStatic
    fun await(task: L2.h_2): Any? = (task as L2.q_2).await()
}
