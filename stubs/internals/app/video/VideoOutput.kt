/*
 * Stand-in for media3's DefaultVideoSink: listener is its VideoSink.Listener; FrameRendererImpl
 * is its frame renderer, outer the sink it belongs to.
 */
package app.video

class VideoOutput(@JvmField val listener: Listener) {
    fun interface Listener { fun onVideoSizeChanged(size: Any?) }

    class FrameRendererImpl {
        @JvmField var outer: Any? = null
    }
}
