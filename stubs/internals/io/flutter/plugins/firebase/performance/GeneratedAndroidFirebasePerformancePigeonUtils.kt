/* Stand-in for firebase_performance's Pigeon utils (GeneratedAndroidFirebasePerformance.g.kt): wrapError. */
package io.flutter.plugins.firebase.performance

object GeneratedAndroidFirebasePerformancePigeonUtils {
    @JvmStatic
    fun wrapError(error: Throwable): Any? = pigeon.PigeonUtils.wrapError(error)
}
