/* Stand-in for a Pigeon reply lambda of firebase_crashlytics: it holds the message reply. */
package app.crashbridge

import channels.MessageChannel

class CrashCall(@JvmField val reply: MessageChannel.Reply)
