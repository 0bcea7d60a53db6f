/*
 * Stand-in for media3's CeaUtil (obfuscated G0.b_2): c (consume) and d (consumeCcData) hand the
 * caption bytes at a time to every track output.
 */
package G0

object b_2 {
    fun interface Output { fun sample(timeUs: Long, data: k0.v_2?) }

    @JvmStatic
    fun c(timeUs: Long, data: k0.v_2?, outputs: Array<Output>) {
        for (output in outputs) output.sample(timeUs, data)
    }

    @JvmStatic
    fun d(timeUs: Long, data: k0.v_2?, outputs: Array<Output>) = c(timeUs, data, outputs)
}
