/*
 * Stand-ins for media3 HLS playlist-tracker internals: DefaultHlsPlaylistTracker (PathwayTracker:
 * URI to tracked variant), its RedundantGroupBundle (TrackedVariant), MediaPlaylistBundle
 * (UriState: the pathways one URI serves) and HlsRedundantGroup (VariantEntry: the URI of each
 * pathway, and the group key whose id is the stable id).
 */
package app.pathways

import android.net.Uri

class PathwayTracker {
    @JvmField val entries = HashMap<Uri, TrackedVariant>()
}

class TrackedVariant(@JvmField val variant: VariantEntry, @JvmField val owner: PathwayTracker) {
    @JvmField val uriStates = HashMap<Uri, UriState>()
}

class UriState(@JvmField val owner: PathwayTracker, @JvmField val uri: Uri, pathwayId: String) {
    @JvmField val pathwayIds = hashSetOf(pathwayId)
}

class VariantEntry(@JvmField val format: Key) {
    @JvmField val pathwayUris = HashMap<String, Uri>()

    class Key(@JvmField val id: String)
}
