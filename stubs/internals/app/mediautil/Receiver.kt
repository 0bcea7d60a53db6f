/* Stand-in for media3's Consumer<MediaSourceEventListener> (Receiver). */
package app.mediautil

import androidx.media3.exoplayer.source.MediaSourceEventListener

fun interface Receiver { fun accept(listener: MediaSourceEventListener?) }
