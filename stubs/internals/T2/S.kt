/* Stand-in for Guava's package-private ImmediateFuture (obfuscated T2.S); y is its NULL future. */
package T2

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class S {
    companion object {
        @JvmField val y: ListenableFuture<Any?> = Futures.immediateFuture(null)
    }
}
