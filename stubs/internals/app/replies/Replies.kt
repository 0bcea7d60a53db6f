/* Stand-in for the Pigeon reply helpers: success is wrapResult, failure is wrapError. */
package app.replies

import pigeon.PigeonUtils

object Replies {
    @JvmStatic
    fun success(value: Any?) = PigeonUtils.wrapResult(value)

    @JvmStatic
    fun failure(error: Throwable) = PigeonUtils.wrapError(error)
}
