/* Stand-ins for firebase_crashlytics' Pigeon data: RecordErrorRequest (ErrorReport) and CrashlyticsStackFrame (StackFrame). */
package crashdata

class ErrorReport(
    @JvmField val exception: String,
    @JvmField val reason: String?,
    @JvmField val information: String,
    @JvmField val fatal: Boolean,
    @JvmField val buildId: String,
    @JvmField val extraBuildIds: List<String>,
    @JvmField val stackFrames: List<StackFrame>
)

class StackFrame(
    @JvmField val className: String?,
    @JvmField val methodName: String,
    @JvmField val fileName: String,
    @JvmField val lineNumber: Long
)
