/*
 * Stand-ins for Sentry's breadcrumb queue (io.sentry.cache.tape): ObjectQueue (e_2), the empty
 * queue (b_2), QueueFile (h_2) over its open file, and the file-backed queue (d_2).
 */
package io.sentry.cache.tape

import java.io.File
import java.io.RandomAccessFile

interface e_2

class b_2 : e_2

class h_2(@JvmField val file: File, @JvmField val raf: RandomAccessFile, @JvmField val maxElements: Int) {
    companion object {
        /** initializeFromFile: opens the file for reading and writing. */
        @JvmStatic
        fun h(file: File): RandomAccessFile = RandomAccessFile(file, "rwd")
    }
}

class d_2(@JvmField val queueFile: h_2, @JvmField val converter: Any?) : e_2
