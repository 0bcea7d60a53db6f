/* Stand-in for androidx.activity's ActivityResultContract: its SynchronousResult, whose value is read. */
package androidx.activity.result.contract

abstract class ActivityResultContract {
    class SynchronousResult(@JvmField val value: Any?)
}
