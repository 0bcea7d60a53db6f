/* Stand-in for Crashlytics' ReportQueue: its transport, whose target is the transport context. */
package app.reports

class ReportFlusher(@JvmField val transport: Transport) {
    class Transport(@JvmField val target: Any?)
}
