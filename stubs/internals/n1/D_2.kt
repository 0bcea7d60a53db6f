/* Stand-in for media3's SeiReader/UserDataReader, merged by R8 (obfuscated n1.D_2); c are its outputs. */
package n1

class D_2(@JvmField val c: Array<G0.b_2.Output>)
