/* Stand-in name for FirebaseCrashlytics: the same class as app.crash.CrashReporter. */
package crashcore

typealias CrashClient = app.crash.CrashReporter
