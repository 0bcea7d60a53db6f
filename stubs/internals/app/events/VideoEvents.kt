/* Stand-in for media3's VideoRendererEventListener.EventDispatcher: it holds the listener. */
package app.events

class VideoEvents(@JvmField val listener: Any?)
