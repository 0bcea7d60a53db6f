/*
 * Stand-ins for Crashlytics' worker tasks on the core's controller: a custom (kind 0) or internal
 * key (KeyWriter), a log line with its time (LogWriter) and a non-fatal error (ExceptionWriter).
 */
package reporting

import app.crash.CrashReporter

class KeyWriter(
    private val core: CrashReporter.Core,
    private val key: String,
    private val value: String,
    private val kind: Int
) : Runnable {
    override fun run() {
        (if (kind == 0) core.controller.keys else core.controller.internalKeys)[key] = value
    }
}

class LogWriter(private val core: CrashReporter.Core, private val timestamp: Long, private val message: String) : Runnable {
    override fun run() {
        core.controller.log.add("$timestamp $message")
    }
}

class ExceptionWriter(private val core: CrashReporter.Core, private val error: Throwable, private val kind: Int) : Runnable {
    override fun run() {
        core.controller.errors.add(error)
    }
}
