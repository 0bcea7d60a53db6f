/*
 * Stand-ins for media3 common types where the bundle calls members media3's stand-in does not
 * have: Timeline (PlaybackTimeline, with next and previous window by repeat mode: 0 off, 1 one,
 * 2 all) and PlaybackParameters (PlaybackSettings: speed and pitch).
 */
package media

abstract class PlaybackTimeline {
    abstract fun getWindowCount(): Int
    abstract fun getWindow(windowIndex: Int, window: TimelineWindow): TimelineWindow

    fun isEmpty() = getWindowCount() == 0

    fun getNextWindowIndex(windowIndex: Int, repeatMode: Int, shuffleModeEnabled: Boolean) = when {
        repeatMode == 1 -> windowIndex
        windowIndex < getWindowCount() - 1 -> windowIndex + 1
        repeatMode == 2 -> 0
        else -> -1
    }

    fun getPreviousWindowIndex(windowIndex: Int, repeatMode: Int, shuffleModeEnabled: Boolean) = when {
        repeatMode == 1 -> windowIndex
        windowIndex > 0 -> windowIndex - 1
        repeatMode == 2 -> getWindowCount() - 1
        else -> -1
    }
}

class PlaybackSettings(@JvmField val speed: Float, @JvmField val pitch: Float)
