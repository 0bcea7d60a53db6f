/* Stand-in for the firebase_crashlytics plugin's FlutterError: an exception carrying Dart's message. */
package io.flutter.plugins.firebase.crashlytics

class FlutterError(message: String) : Exception(message)
