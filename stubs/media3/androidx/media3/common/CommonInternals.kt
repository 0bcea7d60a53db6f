/*
 * Stand-ins for media3 common types the bundles name that the other stand-ins here lack:
 * FlagSet (its Builder's add), Metadata and Rating.
 */
package androidx.media3.common

class FlagSet {
    class Builder {
        @JvmField val flags = HashSet<Int>()

        fun add(flag: Int) {
            flags.add(flag)
        }
    }
}

class Metadata

open class Rating
