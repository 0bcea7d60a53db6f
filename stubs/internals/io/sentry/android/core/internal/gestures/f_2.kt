/* Stand-in for Sentry's SentryGestureListener (obfuscated f_2); e is its active transaction. */
package io.sentry.android.core.internal.gestures

class f_2 {
    @JvmField var e: Any? = null
}
