/*
 * Stand-ins for media3 source pieces: LoadEventInfo, MediaLoadData (with its data type) and
 * MediaSourceEventListener.
 */
package androidx.media3.exoplayer.source

class LoadEventInfo

class MediaLoadData(@JvmField val dataType: Int)

interface MediaSourceEventListener
