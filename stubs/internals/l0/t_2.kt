/* Stand-in for media3's ReorderingBufferQueue.OutputConsumer (obfuscated l0.t_2). */
package l0

interface t_2 { fun b(timeUs: Long, data: k0.v_2?) }
