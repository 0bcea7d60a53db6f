/*
 * Stand-ins for media3's LoudnessCodecController (LoudnessController) and MediaChunkIterator
 * (ChunkIterator: next, and the chunk start and end times).
 */
package audio

class LoudnessController

interface ChunkIterator {
    fun next(): Boolean
    fun peekLong(): Long
    fun nextLongValue(): Long
}
