/* Stand-in for an unidentified owner class (obfuscated X5.k_2) whose d receives an index and a value. */
package X5

class k_2(@JvmField val d: Any?)
