/*
 * Stand-ins for Sentry's IClientReportRecorder (obfuscated f_2, with its obfuscated method names)
 * and DiscardReason (d_2).
 */
package io.sentry.clientreport

import io.sentry.b1_2
import io.sentry.g1_2
import io.sentry.h_2

interface f_2 {
    fun e(reason: d_2, category: h_2)
    fun k(envelope: g1_2): g1_2
    fun m(reason: d_2, category: h_2, count: Long)
    fun p(reason: d_2, item: b1_2)
    fun u(reason: d_2, envelope: g1_2)
}

class d_2
