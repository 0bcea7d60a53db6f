/*
 * Stand-in for media3's MediaSourceList: eventListener is the analytics collector its
 * ForwardingEventListener (which keeps the list) forwards events to.
 */
package androidx.media3.exoplayer

import androidx.media3.exoplayer.drm.DrmSessionEventListener

class MediaSourceList(@JvmField val eventListener: DrmSessionEventListener) {
    class ForwardingEventListener(@JvmField val mediaSourceList: MediaSourceList)
}
