/*
 * Stand-in for Sentry's PropagationContext, which R8 merged into a Play services measurement class
 * (hence the kind): a new one has a new trace id (traceId) and span id (spanId).
 */
package io.sentry

class PropagationContext(@JvmField val kind: Int) {
    @JvmField val traceId: Any? = io.sentry.protocol.SentryId()
    @JvmField val spanId: Any? = SpanId()
}
