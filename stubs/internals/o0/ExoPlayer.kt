/* Stand-in for an unidentified media3 holder (obfuscated o0.p0_2) whose x is a delegate data-source factory. */
package o0

class p0_2(@JvmField val x: Any?)
