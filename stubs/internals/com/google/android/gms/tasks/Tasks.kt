/* Stand-in for Play services Tasks: forResult. */
package com.google.android.gms.tasks

object Tasks {
    @JvmStatic
    fun forResult(value: Any?): TaskImpl = TaskImpl().apply { complete(value, null) }
}
