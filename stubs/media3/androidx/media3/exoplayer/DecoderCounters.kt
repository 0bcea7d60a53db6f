/* Stand-in for media3's DecoderCounters: dropped and rendered output buffers. */
package androidx.media3.exoplayer

class DecoderCounters {
    @JvmField var renderedOutputBufferCount = 0
    @JvmField var droppedBufferCount = 0
}
