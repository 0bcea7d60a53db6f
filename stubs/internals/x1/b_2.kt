/* Stand-in for an unidentified receiver (obfuscated x1.b_2) of an index and a value. */
package x1

fun interface b_2 { fun i(index: Int, value: Any?) }
