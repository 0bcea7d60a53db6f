/* Stand-ins for Sentry's IClientReportRecorder and DiscardReason. */
package io.sentry.clientreport

import io.sentry.DataCategory
import io.sentry.SentryEnvelope
import io.sentry.SentryEnvelopeItem

interface IClientReportRecorder {
    fun recordLostEvent(reason: DiscardReason, category: DataCategory)
    fun attachReportToEnvelope(envelope: SentryEnvelope): SentryEnvelope
    fun recordLostEvent(reason: DiscardReason, category: DataCategory, count: Long)
    fun recordLostEnvelopeItem(reason: DiscardReason, item: SentryEnvelopeItem)
    fun recordLostEnvelope(reason: DiscardReason, envelope: SentryEnvelope)
}

/**
 * No constants here; Sentry's DiscardReason is an enum.
 */
class DiscardReason
