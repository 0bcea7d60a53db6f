/* Stand-ins for Firebase Performance protos: ApplicationProcessState, TraceMetric and its builder. */
package app.perfproto

enum class ProcessState { FOREGROUND_BACKGROUND }

class TraceRecord(@JvmField val name: String)

class TraceRecordBuilder(private val name: String) : com.google.protobuf.GeneratedMessageLite.Builder() {
    override fun build() = TraceRecord(name)
}
