/*
 * Stand-ins for media3's legacy session: the caller of a compat command (CompatCaller) and
 * MediaSessionCompat.QueueItem (QueueEntry), which wraps the framework queue item.
 */
package compat

import android.media.MediaDescription
import android.media.session.MediaSession

class CompatCaller

class QueueEntry(item: MediaSession.QueueItem?, description: Any?, id: Long) {
    @JvmField val item = item ?: MediaSession.QueueItem(description as MediaDescription, id)
}
