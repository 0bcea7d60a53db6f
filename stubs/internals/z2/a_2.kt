/* Stand-in for Play services Tasks (obfuscated z2.a_2): v is forResult. */
package z2

object a_2 {
    @JvmStatic
    fun v(value: Any?): L2.q_2 = L2.q_2().apply { complete(value, null) }
}
