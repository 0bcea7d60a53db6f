/*
 * Stand-in for an R8-merged analytics event lambda (listener -> onVideoInputFormatChanged(...));
 * R8 dropped its captured values, so it only carries its index.
 */
package app.analytics

class IndexedEvent(@JvmField val index: Int) : k0.n_2 {
    override fun invoke(listener: Any?) {}
}
