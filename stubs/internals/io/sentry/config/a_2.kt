/* Stand-in for firebase_performance's Pigeon wrapError, merged by R8 into io.sentry.config.a_2. */
package io.sentry.config

object a_2 {
    @JvmStatic
    fun R(error: Throwable): Any? = pigeon.PigeonUtils.wrapError(error)
}
