/*
 * Serves its Random from a holder field, reading it anew on every access.
 */
package app.random

import java.util.Random

class RandomSource : RandomBase() {
    @JvmField
    val randomHolder = RandomHolder(0)

    override val random: Random
        get() = randomHolder.get()
}
