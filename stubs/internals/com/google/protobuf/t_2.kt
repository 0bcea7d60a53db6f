/* Stand-in for protobuf's GeneratedMessageLite.Builder (obfuscated t_2); g() is build(). */
package com.google.protobuf

abstract class t_2 {
    abstract fun g(): Any
}
