/* Stand-in for datatransport's TransportBackend: decorate adds the backend's data to an event. */
package upload

import transport.TransportEvent

fun interface UploadBackend { fun decorate(event: TransportEvent): TransportEvent }
