/* Stand-in for Crashlytics' UserMetadata: its metadata store and the user id reference. */
package metadata

import java.util.concurrent.atomic.AtomicMarkableReference

class MetadataHolder(@JvmField val store: Any?) {
    @JvmField val userId = AtomicMarkableReference<String?>(null, false)
}
