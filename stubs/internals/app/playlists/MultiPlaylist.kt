/*
 * Stand-in for media3's HlsContentSteeringTracker: the pathways known, the variants and the three
 * rendition groups, the tracker link, the pathway order and the pathway chosen from it.
 */
package app.playlists

import android.net.Uri
import app.pathways.VariantEntry
import app.steering.ClonedPathway
import com.google.common.collect.ImmutableList

class MultiPlaylist(
    @JvmField val variants: List<VariantEntry>,
    @JvmField val mainRenditions: List<VariantEntry>,
    @JvmField val altRenditions: List<VariantEntry>,
    @JvmField val extraRenditions: List<VariantEntry>,
    @JvmField val trackerLink: Link?
) {
    @JvmField var loaded = false
    @JvmField val pathwayIds = LinkedHashSet<String>()
    @JvmField var pathwayOrder: List<String> = emptyList()
    @JvmField var currentPathway: String? = null

    /** performPathwayEvaluationAndUpdate: the first known pathway of the order becomes current. */
    fun refresh(positionUs: Long) {
        currentPathway = pathwayOrder.firstOrNull { it in pathwayIds }
    }

    /** The playlist tracker's steering callback: tracker is the tracker. */
    class Link(@JvmField val tracker: Any?)

    companion object {
        /** getUriBuilder: the URI with the replacement host and query parameters. */
        @JvmStatic
        fun rewriteUri(uri: Uri, rewrite: ClonedPathway.Rewrite): Uri.Builder = uri.buildUpon().apply {
            rewrite.host?.let { authority(it) }
            for ((key, value) in rewrite.params) appendQueryParameter(key, value)
        }

        /** performPathwayClonesForRenditions: a rendition whose base URI is old URI i gets new URI i for the clone. */
        @JvmStatic
        fun cloneRenditions(
            clone: ClonedPathway,
            renditions: List<VariantEntry>,
            newUris: ImmutableList.Builder<Uri>,
            oldUris: ImmutableList.Builder<Uri>
        ) {
            val news = newUris.build()
            val olds = oldUris.build()
            for (rendition in renditions) {
                val i = olds.indexOf(rendition.pathwayUris[clone.baseId] ?: continue)
                if (i >= 0) rendition.pathwayUris[clone.id] = news[i]
            }
        }
    }
}
