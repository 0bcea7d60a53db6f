/*
 * Stand-in for Firebase Performance's AppStartTrace; transportManager is its TransportManager,
 * whose record (log) keeps each trace with the process state it was logged under.
 */
package com.google.firebase.perf.metrics

import app.perfproto.ProcessState
import app.perfproto.TraceRecord
import java.util.concurrent.CopyOnWriteArrayList

class AppStartTrace {
    @JvmField val transportManager = TransportManager()

    class TransportManager {
        @JvmField val logged = CopyOnWriteArrayList<Pair<TraceRecord, ProcessState>>()

        fun record(trace: TraceRecord, state: ProcessState) {
            logged.add(trace to state)
        }
    }
}
