/*
 * Stand-ins for firebase_performance pieces: a Pigeon reply lambda (PerfCall, holding the message
 * reply) and a plugin whose execute runs its cleanup (PerfJob).
 */
package app.perfbridge

import channels.MessageChannel

class PerfCall(@JvmField val reply: MessageChannel.Reply)

class PerfJob(private val cleanup: Runnable) {
    fun execute() = cleanup.run()
}
