/* Stand-in for firebase_crashlytics' Pigeon utils: wrapResult is [value], wrapError [class name, text, details]. */
package pigeon

import android.util.Log

object PigeonUtils {
    @JvmStatic
    fun wrapResult(value: Any?): List<Any?> = listOf(value)

    @JvmStatic
    fun wrapError(error: Throwable): List<Any?> =
        listOf(error.javaClass.simpleName, error.toString(), "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}")
}
