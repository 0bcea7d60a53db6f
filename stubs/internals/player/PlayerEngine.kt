/*
 * Stand-in for media3's ExoPlayerImpl as BasePlayerController sees it: its playback settings
 * (repeat mode, shuffle, seek increments, available commands) and the operations it declares; a
 * concrete player supplies them. verifyThread checks the application thread.
 */
package player

import android.os.Looper
import app.util.BasePlayerController
import media.PlaybackSettings
import media.PlaybackTimeline

abstract class PlayerEngine : BasePlayerController() {
    @JvmField var repeatMode = 0
    @JvmField var shuffleEnabled = false
    @JvmField var maxSeekToPreviousMs = 3000L
    @JvmField var seekBackIncrementMs = 5000L
    @JvmField var seekForwardIncrementMs = 15000L
    @JvmField var availableCommands: MutableSet<Int> = HashSet()
    private val looper = Looper.myLooper()

    fun verifyThread() = check(Looper.myLooper() == looper) { "Player is accessed on the wrong thread" }

    abstract fun setItemsAt(items: List<*>, startIndex: Int, startPositionMs: Long)
    abstract fun replaceItems(fromIndex: Int, items: List<*>, toIndex: Int)
    abstract fun removeItems(fromIndex: Int, toIndex: Int)
    abstract fun moveItems(fromIndex: Int, toIndex: Int, newIndex: Int)
    abstract fun setItems(items: List<*>)
    abstract fun addItems(index: Int, items: List<*>)
    abstract fun setPlayWhenReady(playWhenReady: Boolean)
    abstract fun getCurrentItemIndex(): Int
    abstract fun getTimeline(): PlaybackTimeline
    abstract fun isPlayingAd(): Boolean
    abstract fun getCurrentPosition(): Long
    abstract fun getPlaybackSettings(): PlaybackSettings
    abstract fun setPlaybackSettings(settings: PlaybackSettings)
    abstract fun getContentPosition(): Long
    abstract fun getDuration(): Long
    abstract fun getPlaybackState(): Int
    abstract fun getPlayWhenReady(): Boolean
    abstract fun getSuppressionReason(): Int
    abstract fun getBufferedPosition(): Long
}
