/*
 * Stand-ins for Tink's shaded protobuf, only used as types: MessageLite, ByteString and
 * InvalidProtocolBufferException.
 */
package com.google.crypto.tink.shaded.protobuf

import java.io.IOException

interface MessageLite

class ByteString(@JvmField val bytes: ByteArray)

class InvalidProtocolBufferException(message: String) : IOException(message)
