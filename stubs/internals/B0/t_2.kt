/* Stand-in for an R8-merged Runnable (obfuscated B0.t_2) that runs a replay task. */
package B0

class t_2(@JvmField val task: io.sentry.android.replay.capture.b_2, @JvmField val kind: Int) : Runnable {
    override fun run() = task.invoke()
}
