/*
 * Handles the result broadcasts of a PackageInstaller session. The only branch point is whether
 * the system still needs the user to confirm. ApkInstaller.sessionEnded runs before the callback,
 * and its boolean result decides whether the reported message mentions the hand-off.
 */
package com.syviria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the PackageInstaller session status. A pending user action starts the system
 * confirmation dialog sent as [Intent.EXTRA_INTENT]; any other status is passed to
 * [ApkInstaller.sessionEnded] and reported through [ApkInstaller.onStatus].
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status extra counts as STATUS_FAILURE, so it takes the
        // final-status branch and never prompts.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // With no confirmation intent there is nothing to show, so the broadcast is dropped
            // and no status is reported.
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // A receiver context has no task of its own, so NEW_TASK is required; runCatching
            // swallows a launch that fails.
            runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        } else {
            val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            val handedOff = ApkInstaller.sessionEnded(context, status, detail)
            ApkInstaller.onStatus?.invoke(
                status,
                if (handedOff) listOfNotNull(detail, "handed to the system installer").joinToString("; ") else detail,
            )
        }
    }
}
