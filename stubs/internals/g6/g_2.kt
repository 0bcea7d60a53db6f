/* Stand-in for Sentry replay's ExecutorsKt (obfuscated g6.g_2): submitSafely. */
package g6

import io.sentry.SentryLevel
import io.sentry.SentryOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

object g_2 {
    @JvmStatic
    fun L(executor: ExecutorService, options: SentryOptions, taskName: String, task: Runnable): Future<*>? =
        try {
            executor.submit {
                try {
                    task.run()
                } catch (e: Throwable) {
                    options.getLogger().f(SentryLevel.ERROR, "Failed to execute task $taskName", e)
                }
            }
        } catch (e: Throwable) {
            options.getLogger().f(SentryLevel.ERROR, "Failed to submit task $taskName to executor", e)
            null
        }
}
