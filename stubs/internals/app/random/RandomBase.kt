/*
 * Stand-ins for kotlin.random's internal AbstractPlatformRandom (RandomBase: a kotlin Random drawing
 * from a java.util.Random) and the thread-local holder of that Random (RandomHolder).
 */
package app.random

abstract class RandomBase : kotlin.random.Random() {
    abstract val random: java.util.Random

    override fun nextBits(bitCount: Int) = random.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt() = random.nextInt()
}

class RandomHolder(kind: Int) : ThreadLocal<java.util.Random>() {
    override fun initialValue() = java.util.Random()
}
