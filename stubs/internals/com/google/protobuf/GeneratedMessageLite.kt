/* Stand-in for protobuf's GeneratedMessageLite: its Builder, whose build() makes the message. */
package com.google.protobuf

abstract class GeneratedMessageLite {
    abstract class Builder {
        abstract fun build(): Any
    }
}
