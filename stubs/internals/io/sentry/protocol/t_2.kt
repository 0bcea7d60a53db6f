/* Stand-in for Sentry's SentryId (obfuscated io.sentry.protocol.t_2): 32 random hex digits. */
package io.sentry.protocol

import java.util.UUID

class t_2 {
    private val value = UUID.randomUUID().toString().replace("-", "")
    override fun toString() = value
}
