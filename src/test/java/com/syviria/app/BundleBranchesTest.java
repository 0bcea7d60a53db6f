/*
 * The branches of the decompiled bundles that reach project code, each run as the Runnable its
 * bundle is, against the channels MainActivity registers (Dart plays the other end).
 */
package com.syviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import androidx.media3.common.MediaItem;
import com.syviria.app.newpipe.YoutubeMediaSource;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.internal.Ref;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test launches MainActivity through Harness, hands one dispatcher a target, a kind number
 * and an argument, runs it, and then checks what reached Dart or what changed in the argument.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleBranchesTest {
    private Application app;
    private MainActivity activity;
    private Dart dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Harness.launch(new android.content.Intent(android.content.Intent.ACTION_MAIN)).get();
        // The Dart helper wraps the launched engine's messenger, so that the calls Android makes
        // into Dart are recorded in intoDart and event channels can be listened to.
        dart = new Dart(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger());
    }

    /**
     * Builds an app.dispatch.TaskDispatcher and runs it at once on the test thread; any effect
     * that lands later on the main looper has to be waited for.
     */
    private static void run(Object target, int kind, Object arg) {
        new app.dispatch.TaskDispatcher(target, kind, arg).run();
    }

    /** A kotlin.Result as the worker boxes it. */
    private static Object failure(Throwable t) throws Exception {
        // Result is a Kotlin inline class whose boxing method is named "box-impl", which Java
        // source cannot call by name, so it is looked up by reflection; createFailure wraps the
        // throwable as the failed value.
        return kotlin.Result.class.getMethod("box-impl", Object.class).invoke(null, kotlin.ResultKt.createFailure(t));
    }

    @Test
    public void engineKindsReachTheEngine() throws Exception {
        SvidEngine engine = SvidEngine.get(app);
        // The sink is registered before the run so that the pushed map has somewhere to go;
        // waitFor then idles the main looper until the event is recorded.
        dart.listen("svid/engine/events");
        run(engine, 28, Map.of("id", "a"));
        assertTrue(Dart.waitFor(() -> !dart.events.isEmpty(), 5000));
        assertEquals("svid/engine/events {\"id\":\"a\"}", dart.events.get(0));

        FutureTask<String> task = new FutureTask<>(() -> Thread.currentThread().getName());
        run(engine, 27, task);
        // The get with a timeout throws a TimeoutException and fails the test unless the run
        // executes the task within 5 s.
        task.get(5, TimeUnit.SECONDS);

        Ref.ObjectRef<Throwable> box = new Ref.ObjectRef<>();
        // The box starts non-null, so a null afterwards shows that the run cleared it.
        box.element = new IOException("earlier");
        run(engine, 25, box);
        assertNull(box.element);
    }

    @Test
    public void otherKindsReplyNullWithoutBytes() {
        // A failed thumbnail has no bytes: Dart gets null rather than the app crashing.
        Dart.Reply none = new Dart.Reply();
        run(none, 99, null);
        // done shows the reply was answered rather than left pending, and the null value is that
        // answer.
        assertTrue(none.done);
        assertNull(none.value);
    }

    @Test
    public void taskDispatcher0ReachesDartAsInstallStatus() {
        // This TaskDispatcher, from this package, takes the activity, a status, a message and a
        // trailing 0; the status and message reappear in the JSON sent into Dart.
        new TaskDispatcher(activity, 0, "installed", 0).run();
        // An install status without detail is sent with a null message.
        new TaskDispatcher(activity, 1, null, 0).run();
        String ok = "svid/platform installStatus {\"status\":0,\"message\":\"installed\"}";
        String bare = "svid/platform installStatus {\"status\":1,\"message\":null}";
        // Both lines are matched whole and in any order; the recorded calls are the failure
        // message.
        assertTrue(dart.intoDart.toString(),
                Dart.waitFor(() -> dart.intoDart.contains(ok) && dart.intoDart.contains(bare), 5000));
    }

    @Test
    public void taskDispatcher1DeliversOnlyTheCurrentPreparation() throws Exception {
        YoutubeMediaSource source = new YoutubeMediaSource(new MediaItem.Builder().setUri(Uri.parse("https://www.youtube.com/watch?v=gone")).build());
        // An answer for an earlier preparation is dropped.
        new TaskDispatcher(-1, source, failure(new IllegalStateException("stale"))).run();
        // Returning without an exception shows that the answer for preparation -1 left no error
        // behind.
        source.maybeThrowSourceInfoRefreshError();
        // Preparation 0 is the one a new source accepts, so this failure is kept and rethrown as
        // an IOException carrying the cause's message.
        new TaskDispatcher(0, source, failure(new IllegalStateException("no streams"))).run();
        try {
            source.maybeThrowSourceInfoRefreshError();
            fail("the failed read is not reported");
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals("no streams", e.getMessage());
        }
    }
}
