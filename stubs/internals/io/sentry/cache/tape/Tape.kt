/*
 * Stand-ins for Sentry's breadcrumb queue (io.sentry.cache.tape): ObjectQueue, EmptyObjectQueue,
 * QueueFile over its open file, and FileObjectQueue.
 */
package io.sentry.cache.tape

import java.io.File
import java.io.RandomAccessFile

interface ObjectQueue

class EmptyObjectQueue : ObjectQueue

class QueueFile(@JvmField val file: File, @JvmField val raf: RandomAccessFile, @JvmField val maxElements: Int) {
    companion object {
        /** Opens the file for reading and writing. */
        @JvmStatic
        fun initializeFromFile(file: File): RandomAccessFile = RandomAccessFile(file, "rwd")
    }
}

class FileObjectQueue(@JvmField val queueFile: QueueFile, @JvmField val converter: Any?) : ObjectQueue
