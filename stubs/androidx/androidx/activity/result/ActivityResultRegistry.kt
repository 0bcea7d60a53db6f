/*
 * Stand-in for androidx.activity's ActivityResultRegistry: request codes to keys (rcToKey),
 * launched keys (launchedKeys), callbacks per key (keyToCallback), parsed (parsedPendingResults)
 * and raw (pendingResults) pending results; dispatchResult(requestCode, resultCode, data) hands
 * the (code, data) pair to the callback or parks it.
 */
package androidx.activity.result

import android.content.Intent
import android.os.Bundle

class ActivityResultRegistry {
    @JvmField val rcToKey = HashMap<Int, String>()
    @JvmField val launchedKeys = ArrayList<String>()
    @JvmField val keyToCallback = HashMap<String, CallbackAndContract>()
    @JvmField val parsedPendingResults = HashMap<String, Any?>()
    @JvmField val pendingResults = Bundle()

    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = rcToKey[requestCode] ?: return false
        val result = resultCode to data
        val callback = keyToCallback[key]?.callback
        if (callback != null && launchedKeys.remove(key)) {
            callback.onActivityResult(result)
        } else {
            pendingResults.remove(key)
            parsedPendingResults[key] = result
        }
        return true
    }

    /** CallbackAndContract: only its callback is read. */
    class CallbackAndContract(@JvmField val callback: ActivityResultCallback?)
}
