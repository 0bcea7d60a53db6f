/* Stand-in for media3's DefaultVideoSink: listener is its VideoSink.Listener. */
package app.video

class VideoOutput(@JvmField val listener: Listener) {
    fun interface Listener { fun onVideoSizeChanged(size: Any?) }
}
