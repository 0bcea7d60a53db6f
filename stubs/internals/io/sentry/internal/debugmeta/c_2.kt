/*
 * Stand-in for an R8-merged holder class (obfuscated io.sentry.internal.debugmeta.c_2): two open
 * slots y and z, e.g. a zip file and its entry, or an owner reached through z.
 */
package io.sentry.internal.debugmeta

class c_2(@JvmField val kind: Int) {
    @JvmField var y: Any? = null
    @JvmField var z: Any? = null
}
