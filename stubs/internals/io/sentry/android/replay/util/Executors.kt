/* Stand-in for Sentry replay's Executors.kt (ExecutorsKt): submitSafely. */
package io.sentry.android.replay.util

import io.sentry.SentryLevel
import io.sentry.SentryOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

fun ExecutorService.submitSafely(options: SentryOptions, taskName: String, task: Runnable): Future<*>? =
    try {
        submit {
            try {
                task.run()
            } catch (e: Throwable) {
                options.getLogger().log(SentryLevel.ERROR, "Failed to execute task $taskName", e)
            }
        }
    } catch (e: Throwable) {
        options.getLogger().log(SentryLevel.ERROR, "Failed to submit task $taskName to executor", e)
        null
    }
