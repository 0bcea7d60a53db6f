/* Stand-in for MediaSessionServiceLegacyStub's connection callback: stores the result (null on failure), then opens the latch. */
package listeners

import com.google.common.util.concurrent.FutureCallback
import java.util.concurrent.atomic.AtomicReference
import util.ValueCallback

class ReferenceCallback(
    private val reference: AtomicReference<*>,
    private val kind: Int,
    private val latch: ValueCallback
) : FutureCallback<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        (reference as AtomicReference<Any?>).set(result)
        latch.open()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(t: Throwable) {
        (reference as AtomicReference<Any?>).set(null)
        latch.open()
    }
}
