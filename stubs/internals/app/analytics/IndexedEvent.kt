/*
 * Stand-in for an R8-merged analytics event lambda (listener -> onVideoInputFormatChanged(...));
 * R8 dropped its captured values, so it only carries its index.
 */
package app.analytics

import androidx.media3.common.util.ListenerSet

class IndexedEvent(@JvmField val index: Int) : ListenerSet.Event {
    override fun invoke(listener: Any?) {}
}
