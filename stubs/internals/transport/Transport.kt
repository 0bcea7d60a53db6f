/* Stand-ins for datatransport's EventInternal (TransportEvent) and TransportContext (TransportTarget, as in app.transport). */
package transport

class TransportEvent(@JvmField val payload: Any?)

typealias TransportTarget = app.transport.TransportTarget
