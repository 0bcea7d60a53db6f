/*
 * Keeps the app alive in the foreground while the engine has downloads queued or running. The
 * engine starts, updates and stops it as its ServiceGate decides; the service reports reaching the
 * foreground, a failed start, its timeout and its end back to that gate.
 */
package com.syviria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

class DownloadService : Service() {

    private val engine get() = SvidEngine.get(applicationContext)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val notice = notice(this, engine.noticeText())
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(NOTICE, notice)
        } catch (e: Exception) {
            Log.w("DownloadService", "not in the foreground", e)
            engine.gate.startFailed()
            stopSelf()
            return START_NOT_STICKY
        }
        // The downloads ended before the service got here: the deferred stop happens now.
        if (engine.gate.foregrounded()) stopSelf()
        return START_NOT_STICKY
    }

    /** The system's time limit for this kind of service ran out. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        engine.gate.timedOut()
        stopSelf()
    }

    override fun onDestroy() {
        engine.gate.destroyed()
        super.onDestroy()
    }

    companion object {
        const val NOTICE = 4101
        private const val CHANNEL = "downloads"

        fun notice(context: Context, text: String): Notification {
            val builder = if (Build.VERSION.SDK_INT >= 26) {
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW),
                )
                Notification.Builder(context, CHANNEL)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context)
            }
            return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(text)
                .setOngoing(true)
                .build()
        }
    }
}
