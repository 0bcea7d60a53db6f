/*
 * Stand-in for Flutter's DartExecutor. Its messenger joins the Android handlers to the Dart side,
 * which here is played by the harness: callFromDart, listen and cancel are what Dart would send,
 * and setDartHandler answers the calls Android makes into Dart (calls made before a Dart handler
 * exists wait for it, as they would for Dart to start).
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor {
    private final DartMessenger messenger = new DartMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** Receives the calls Android makes into Dart. */
    public interface DartHandler {
        void onCall(String channel, String method, Object arguments, MethodChannel.Result result);
    }

    public static final class DartMessenger implements BinaryMessenger {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
        private final List<Object[]> waiting = new ArrayList<>();
        private DartHandler dart;

        @Override
        public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
        }

        @Override
        public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
            if (handler == null) streams.remove(channel); else streams.put(channel, handler);
        }

        @Override
        public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
            DartHandler to;
            synchronized (this) {
                to = dart;
                if (to == null) {
                    waiting.add(new Object[] {channel, method, arguments, callback});
                    return;
                }
            }
            to.onCall(channel, method, arguments, callback != null ? callback : IGNORED);
        }

        /** Dart's side: takes the calls into Dart, first those that waited for it. */
        public void setDartHandler(DartHandler handler) {
            List<Object[]> queued;
            synchronized (this) {
                dart = handler;
                queued = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Object[] c : queued) {
                invokeMethod((String) c[0], (String) c[1], c[2], (MethodChannel.Result) c[3]);
            }
        }

        /** Dart's side: a method call on a channel; no handler answers notImplemented. */
        public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler;
            synchronized (this) {
                handler = handlers.get(channel);
            }
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), e.toString());
            }
        }

        /** Dart's side: starts listening to an event channel; false when nothing serves it. */
        public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
            EventChannel.StreamHandler handler;
            synchronized (this) {
                handler = streams.get(channel);
            }
            if (handler == null) return false;
            handler.onListen(arguments, sink);
            return true;
        }

        /** Dart's side: stops listening to an event channel. */
        public void cancel(String channel, Object arguments) {
            EventChannel.StreamHandler handler;
            synchronized (this) {
                handler = streams.get(channel);
            }
            if (handler != null) handler.onCancel(arguments);
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override public void success(Object result) {}
        @Override public void error(String code, String message, Object details) {}
        @Override public void notImplemented() {}
    };
}
