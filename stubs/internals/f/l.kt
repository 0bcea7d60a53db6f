/*
 * Stand-in for androidx.activity's ActivityResultRegistry (obfuscated f.l): request codes to keys
 * (a), launched keys (d), callbacks per key (e), parsed (f) and raw (g) pending results; a() is
 * dispatchResult(requestCode, resultCode, data), which hands the (code, data) pair to the
 * callback or parks it.
 */
package f

import android.content.Intent
import android.os.Bundle

class l {
    @JvmField val a = HashMap<Int, String>()
    @JvmField val d = ArrayList<String>()
    @JvmField val e = HashMap<String, Entry>()
    @JvmField val f = HashMap<String, Any?>()
    @JvmField val g = Bundle()

    fun a(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = a[requestCode] ?: return false
        val result = resultCode to data
        val callback = e[key]?.a
        if (callback != null && d.remove(key)) {
            callback.b(result)
        } else {
            g.remove(key)
            f[key] = result
        }
        return true
    }

    /** CallbackAndContract: a is the callback. */
    class Entry(@JvmField val a: Callback?)

    /** ActivityResultCallback: b is onActivityResult. */
    fun interface Callback { fun b(result: Any?) }
}
