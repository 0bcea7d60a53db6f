/*
 * Stand-ins for Tink's shaded protobuf, only used as types: MessageLite (a_2), ByteString (h_2)
 * and InvalidProtocolBufferException (B_2).
 */
package com.google.crypto.tink.shaded.protobuf

import java.io.IOException

interface a_2

class h_2(@JvmField val bytes: ByteArray)

class B_2(message: String) : IOException(message)
