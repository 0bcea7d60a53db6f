/* Stand-ins for Firebase Performance protos: ApplicationProcessState, TraceMetric and its builder (g is build). */
package app.perfproto

enum class ProcessState { FOREGROUND_BACKGROUND }

class TraceRecord(@JvmField val name: String)

class TraceRecordBuilder(private val name: String) : com.google.protobuf.t_2() {
    override fun g() = TraceRecord(name)
}
