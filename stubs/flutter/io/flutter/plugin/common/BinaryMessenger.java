/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program that cannot run
 * here). There is no codec: values pass as the Java objects the standard codec would make. The
 * channels register their handlers here, and calls into Dart go out through invokeMethod.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
