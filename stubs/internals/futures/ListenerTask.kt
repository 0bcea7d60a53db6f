/* Stand-in for Guava's Futures.CallbackListener: reports a done future's value or failure to the callback. */
package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException

class ListenerTask(
    private val future: ListenableFuture<*>,
    private val kind: Int,
    private val callback: FutureCallback<Any?>
) : Runnable {
    override fun run() {
        val value = try {
            Futures.getDone(future)
        } catch (e: ExecutionException) {
            callback.onFailure(e.cause ?: e)
            return
        } catch (e: RuntimeException) {
            // Guava also hands an Error to onFailure, but here an Error escapes run.
            callback.onFailure(e)
            return
        }
        callback.onSuccess(value)
    }
}
