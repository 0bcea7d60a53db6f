/*
 * Stand-ins next to MultiTaskRunner: FlutterFirebaseAnalyticsPlugin (AnalyticsBridge: its
 * FirebaseAnalytics, whose measurement object runs tasks and keeps user properties) and a
 * firebase_crashlytics Pigeon reply lambda (CrashReporter, holding the message reply).
 */
package app.dispatch2

import channels.MessageChannel

class AnalyticsBridge(@JvmField val analytics: Analytics) {
    class Analytics(@JvmField val measurement: Measurement)

    class Measurement {
        @JvmField val userProperties = HashMap<String, String?>()

        fun execute(task: Runnable) = task.run()
    }
}

class CrashReporter(@JvmField val reply: MessageChannel.Reply)
