/* Stand-in for androidx.activity's ActivityResultCallback. */
package androidx.activity.result

fun interface ActivityResultCallback { fun onActivityResult(result: Any?) }
