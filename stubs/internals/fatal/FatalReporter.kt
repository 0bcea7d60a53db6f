/* Stand-in for FlutterFirebaseCrashlyticsInternal.recordFatalException: records the error as fatal. */
package fatal

object FatalReporter {
    @JvmStatic
    fun recordFatal(error: Throwable) {
        app.crash.CrashReporter.getInstance().core.controller.fatals.add(error)
    }
}
