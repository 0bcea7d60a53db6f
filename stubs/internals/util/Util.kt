/*
 * Stand-ins for media3 util pieces: Consumer<ListenableFuture> (FutureConsumer), Log.w (Logging)
 * and ConditionVariable (ValueCallback, the framework's ConditionVariable).
 */
package util

import com.google.common.util.concurrent.ListenableFuture

fun interface FutureConsumer { fun accept(future: ListenableFuture<*>) }

object Logging {
    @JvmStatic
    fun warn(tag: String, message: String, t: Throwable?) {
        android.util.Log.w(tag, message, t)
    }
}

typealias ValueCallback = android.os.ConditionVariable
