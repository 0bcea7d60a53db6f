/* Stand-in for the R8-merged Runnable ({ task() }) that runs an OnChangeTask in the background. */
package io.sentry.android.replay.capture

class OnChangeRunnable(@JvmField val task: OnChangeTask, @JvmField val kind: Int) : Runnable {
    override fun run() = task.invoke()
}
