/*
 * Stand-ins for media3 content steering: SteeringManifest (SteeringUpdate: pathway clones and
 * priority), its PathwayClone (ClonedPathway, with the URI replacement as Rewrite) and
 * SteeringManifestTracker (SteeringClient, holding its callback).
 */
package app.steering

import android.net.Uri

class SteeringUpdate(@JvmField val clones: List<ClonedPathway>, @JvmField val pathwayOrder: List<String>)

class ClonedPathway(@JvmField val baseId: String, @JvmField val id: String, @JvmField val rewrite: Rewrite) {
    class Rewrite(
        @JvmField val host: String?,
        @JvmField val params: Map<String, String>,
        @JvmField val perVariantUris: Map<String, Uri>
    )
}

class SteeringClient(@JvmField val bridge: Any?)
