/* Stand-in for a plugin's MethodResultWrapper: it holds the MethodChannel.Result it answers through. */
package mainthread

import io.flutter.plugin.common.MethodChannel

class MainThreadResult(@JvmField val result: MethodChannel.Result)
