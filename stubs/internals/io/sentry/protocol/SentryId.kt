/* Stand-in for Sentry's SentryId: 32 random hex digits. */
package io.sentry.protocol

import java.util.UUID

class SentryId {
    private val value = UUID.randomUUID().toString().replace("-", "")
    override fun toString() = value
}
