/* Stand-in for androidx.activity's ActivityResultContract.SynchronousResult (obfuscated e2.c_2); y is its value. */
package e2

class c_2(@JvmField val y: Any?)
