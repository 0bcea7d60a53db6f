/*
 * Toggles the shared PlaybackService player from a broadcast, pausing it while it plays and
 * resuming it otherwise.
 */
package com.syviria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Play/pause toggle fired by the picture-in-picture window's action. */
class PipReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // With no player there is nothing to toggle.
        val player = PlaybackService.player ?: return
        if (player.isPlaying) player.pause() else player.play()
    }
}
