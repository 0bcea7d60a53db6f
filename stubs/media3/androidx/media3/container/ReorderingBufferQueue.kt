/* Stand-in for media3's ReorderingBufferQueue.OutputConsumer. */
package androidx.media3.container

import androidx.media3.common.util.ParsableByteArray

/**
 * Holds no queue, unlike media3's, which orders SEI buffers by presentation time before passing
 * them to the consumer.
 */
class ReorderingBufferQueue {
    interface OutputConsumer { fun consume(presentationTimeUs: Long, seiBuffer: ParsableByteArray?) }
}
