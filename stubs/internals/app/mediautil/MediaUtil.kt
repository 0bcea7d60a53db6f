/* Stand-ins for media3's Util.DEVICE_DEBUG_INFO (MediaUtil) and Consumer<MediaSourceEventListener> (Receiver). */
package app.mediautil

import android.os.Build
import androidx.media3.exoplayer.source.MediaSourceEventListener

object MediaUtil {
    @JvmField val deviceInfo = "${Build.DEVICE}, ${Build.MODEL}, ${Build.MANUFACTURER}, ${Build.VERSION.SDK_INT}"
}

fun interface Receiver { fun accept(listener: MediaSourceEventListener?) }
