/*
 * The Dart side of the Flutter stand-in, for the tests and the start command: sends method calls
 * as Dart would, listens to event channels, and answers (and records) the calls Android makes into
 * Dart. Replies that come later are waited for while the main looper runs.
 */
package com.syviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Dart {
    public final DartExecutor.DartMessenger messenger;
    /** Calls Android made into Dart, as "channel method arguments". */
    public final List<String> intoDart = new CopyOnWriteArrayList<>();
    /** Events pushed on event channels, as "channel event". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final PrintStream out;

    public Dart(BinaryMessenger messenger, PrintStream out) {
        this.messenger = (DartExecutor.DartMessenger) messenger;
        this.out = out;
        this.messenger.setDartHandler((channel, method, arguments, result) -> {
            String line = channel + " " + method + " " + Json.write(arguments);
            intoDart.add(line);
            if (out != null) out.println("dart <- " + line);
            result.success(null);
        });
    }

    public Dart(BinaryMessenger messenger) {
        this(messenger, null);
    }

    /** Sends a call and waits for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = send(channel, method, arguments);
        waitFor(() -> reply.done, 120_000);
        if (!reply.done) throw new AssertionError("no reply to " + channel + " " + method);
        return reply;
    }

    /** Sends a call without waiting. */
    public Reply send(String channel, String method, Object arguments) {
        return send(channel, method, arguments, null);
    }

    /** Sends a call without waiting; then (if given) hears the reply when it comes. */
    public Reply send(String channel, String method, Object arguments, Consumer<Reply> then) {
        Reply reply = new Reply();
        reply.then = then;
        messenger.callFromDart(channel, method, arguments, reply);
        return reply;
    }

    /** Listens to an event channel; its events go to {@link #events}. */
    public void listen(String channel) {
        boolean served = messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override public void success(Object event) { event(channel, Json.write(event)); }

            @Override public void error(String code, String message, Object details) {
                event(channel, "error " + code + " " + message);
            }

            @Override public void endOfStream() { event(channel, "end"); }
        });
        if (!served) throw new AssertionError("nothing serves " + channel);
    }

    private void event(String channel, String text) {
        events.add(channel + " " + text);
        if (out != null) out.println("event " + channel + " " + text);
    }

    /** Runs the main looper (and lets worker threads run) until done or the time is up. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets time pass: the main looper's clock moves on with it, and worker threads run. */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reply as Dart receives it. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile boolean notImplemented;
        private volatile Consumer<Reply> then;

        @Override public void success(Object result) { value = result; done(); }

        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done();
        }

        @Override public void notImplemented() { notImplemented = true; done(); }

        private void done() {
            done = true;
            if (then != null) then.accept(this);
        }

        @Override public String toString() {
            if (notImplemented) return "notImplemented";
            if (code != null) return "error " + code + " " + message;
            return Json.write(value);
        }
    }
}
