/*
 * Stand-ins for media3's Player (PlayerControl, under the names BasePlayerController gives its
 * methods) and Timeline.Window (TimelineWindow: start time, epoch offset, duration, seekable,
 * dynamic, live, and its media item).
 */
package media

import androidx.media3.common.MediaItem

interface PlayerControl {
    fun setEntryAt(mediaItem: MediaItem, startPositionMs: Long)
    fun replaceItem(mediaItem: MediaItem, index: Int)
    fun removeItem(index: Int)
    fun moveItem(fromIndex: Int, toIndex: Int)
    fun clearItems()
    fun setMediaEntry(mediaItem: MediaItem)
    fun appendEntries(mediaItems: List<*>)
    fun seekToItemDefault(mediaItemIndex: Int)
    fun play()
    fun pause()
    fun resetEntry(mediaItem: MediaItem)
    fun seekToPreviousItem()
    fun seekToPrevious()
    fun isCommandAvailable(command: Int): Boolean
    fun setSpeed(speed: Float)
    fun seekToNextItem()
    fun seekToNext()
    fun seekToCurrentDefault()
    fun seekToPosition(positionMs: Long)
    fun getLiveOffset(): Long
    fun seekBack()
    fun seekForward()
    fun seekTo(positionMs: Long, mediaItemIndex: Int)
    fun isPlaying(): Boolean
    fun isCurrentLive(): Boolean
    fun isCurrentSeekable(): Boolean
    fun isCurrentDynamic(): Boolean
    fun getEntryCount(): Int
    fun getBufferedPercentage(): Int
    fun getCurrentEntry(): MediaItem?
    fun getItemDuration(): Long
}

class TimelineWindow {
    @JvmField var mediaEntry: MediaItem? = null
    @JvmField var startTimeMs = -9223372036854775807L
    @JvmField var epochOffsetMs = -9223372036854775807L
    @JvmField var durationUs = -9223372036854775807L
    @JvmField var seekable = false
    @JvmField var dynamic = false
    @JvmField var live = false

    /**
     * isLive answers the live field here, while media3's Window derives it from whether a live
     * configuration is set.
     */
    fun isLive() = live
}
