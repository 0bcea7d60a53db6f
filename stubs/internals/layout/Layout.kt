/*
 * Stand-ins for recyclerview's LayoutManager (LayoutController: its size and padding) and the
 * horizontal (kind 0) and vertical (kind 1) OrientationHelper (AxisHelper), which R8 merged into
 * BasePlayerController's hierarchy: it measures along its axis; the player and message members of
 * that merged class are not its own and throw.
 */
package layout

import android.view.View
import app.util.BasePlayerController

class LayoutController(@JvmField val width: Int, @JvmField val height: Int, @JvmField val padding: Int)

class AxisHelper(private val layout: LayoutController, private val kind: Int) : BasePlayerController() {
    private val horizontal get() = kind == 0

    /** getEnd. */
    override fun getCurrentIndex() = if (horizontal) layout.width else layout.height

    /** getStartAfterPadding. */
    override fun getStartIndex() = layout.padding

    /** getEndAfterPadding. */
    override fun getEndIndex() = getCurrentIndex() - layout.padding

    override fun getViewStart(view: View) = if (horizontal) view.left else view.top

    override fun getViewEnd(view: View) = if (horizontal) view.right else view.bottom

    override fun seekToWindow(positionMs: Long, windowIndex: Int, isRepeatingCurrentItem: Boolean) = unsupported()
    override fun validateMessage(message: com.google.crypto.tink.shaded.protobuf.MessageLite?) = unsupported()
    override fun setPlaybackParameters(playbackParameters: audio.LoudnessController?) = unsupported()
    override fun prepareMessage(message: com.google.crypto.tink.shaded.protobuf.MessageLite?) = unsupported()
    override fun parseMessage(byteString: com.google.crypto.tink.shaded.protobuf.ByteString?) = unsupported()
    override fun getSyncFlags() = unsupported()
    override fun getAsyncFlags() = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException()
}
