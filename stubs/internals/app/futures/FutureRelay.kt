/*
 * Stand-in for Guava's package-private AggregateFuture: follow takes on a future's outcome,
 * complete sets the collected values.
 */
package app.futures

import com.google.common.collect.ImmutableCollection
import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.ListenableFuture

class FutureRelay : AbstractFuture<Any?>() {
    fun follow(future: ListenableFuture<*>?) {
        @Suppress("UNCHECKED_CAST")
        if (future != null) setFuture(future as ListenableFuture<Any?>)
    }

    fun complete(values: ImmutableCollection<*>?) {
        set(values)
    }
}
