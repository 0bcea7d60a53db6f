/* Stand-in for Sentry's SentryGestureListener: its active transaction. */
package io.sentry.android.core.internal.gestures

class SentryGestureListener {
    @JvmField var activeTransaction: Any? = null
}
