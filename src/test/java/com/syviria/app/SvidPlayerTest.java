/*
 * The svid/player jobs as Dart calls them, through SvidPlayer created the way MainActivity creates
 * it, with the PlaybackService its MediaController binds to. Media files are a few header bytes
 * (the stand-in player reads their declared duration and size, and decodes nothing); time is
 * Robolectric's clock, moved on by advance().
 */
package com.syviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSessionService;
import com.syviria.app.newpipe.YoutubeDataSource;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import standin.YoutubeStandIn;

/**
 * Each test plays tiny header-only files through SvidPlayer, built on a plain FlutterActivity's
 * engine. It calls svid/player as Dart would and checks the replies, the state snapshot and the
 * ExoPlayer held by PlaybackService.
 */
@RunWith(RobolectricTestRunner.class)
public class SvidPlayerTest {
    private Application app;
    /**
     * Robolectric binds to this service rather than starting it; stop() destroys it after the
     * player is disposed.
     */
    private ServiceController<PlaybackService> service;
    private FlutterActivity activity;
    private SvidPlayer player;
    private Dart dart;
    private String a;
    private String b;
    private String v;

    @Before
    public void start() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Robolectric starts no service: create the one the controller binds to, as Android would.
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE);
        // setComponentNameAndServiceForBindService makes a bindService call for PlaybackService
        // return this instance's binder, so the MediaController connects to it.
        service = Robolectric.buildService(PlaybackService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(bind));
        activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        // The path resolver returns null for any path containing "gone", which SvidPlayer treats
        // as a file that no longer exists; other paths become file URIs whether or not the file
        // exists.
        player = new SvidPlayer(activity, engine, p -> p.contains("gone") ? null : Uri.fromFile(new File(p)));
        dart = new Dart(engine.getDartExecutor().getBinaryMessenger());
        // All three last 20 s; a and b have no picture (width and height 0), v is 64x48.
        a = mp4("a.m4a", 20, 0, 0);
        b = mp4("b.m4a", 20, 0, 0);
        v = mp4("v.mp4", 20, 64, 48);
    }

    @After
    public void stop() {
        player.dispose();
        service.destroy();
    }

    /** ftyp, then moov with mvhd (duration) and one trak with tkhd (size; 0 for sound), then mdat. */
    private String mp4(String name, int seconds, int width, int height) throws IOException {
        // The file is 260 bytes: a 16-byte ftyp box, a 136-byte moov box (8 + 28 + 8 + 92), and an
        // mdat box holding the remaining 108 bytes.
        ByteBuffer m = ByteBuffer.allocate(260);
        m.putInt(16).put("ftypisom".getBytes()).putInt(0);
        m.putInt(8 + 28 + 8 + 92).put("moov".getBytes());
        // A timescale of 1000 makes the duration milliseconds, e.g. 20 s is written as 20000.
        m.putInt(28).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        // tkhd's first 76 bytes after its header stay zero; width and height follow as 16.16
        // fixed-point values, hence the shift by 16.
        m.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).position(m.position() + 76);
        m.putInt(width << 16).putInt(height << 16);
        // remaining() here is 260 - 152 = 108, so mdat covers the rest of the buffer.
        m.putInt(m.remaining()).put("mdat".getBytes());
        return write(name, m.array());
    }

    private String write(String name, byte[] bytes) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private static Object json(String text) {
        // Single quotes become double quotes so JSON can be written inside Java strings; paths and
        // values therefore must not contain an apostrophe.
        return Json.read(text.replace('\'', '"'));
    }

    private Object call(String method, String args) {
        Dart.Reply reply = dart.call("svid/player", method, args == null ? null : json(args));
        // Any error code fails the test, so only the reply value is returned to callers.
        assertNull(reply.code);
        return reply.value;
    }

    /** Plays audio files from [index]. */
    private Object play(int index, String... paths) {
        StringBuilder items = new StringBuilder();
        for (String p : paths) items.append(items.length() == 0 ? "" : ",").append("{'path':'").append(p).append("'}");
        // rows is sent as 'rows'; the playing call answers with it back.
        return call("play", "{'items':[" + items + "],'index':" + index + ",'rows':'rows'}");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> state() {
        return (Map<String, Object>) call("state", null);
    }

    private static ExoPlayer exo() {
        // Reads the ExoPlayer from PlaybackService's companion directly, bypassing the
        // MediaController.
        return PlaybackService.Companion.getPlayer();
    }

    private static void ready() {
        assertTrue(Dart.waitFor(() -> exo().getPlaybackState() == Player.STATE_READY, 10_000));
    }

    private static void advance(long ms) {
        // Robolectric's main looper only moves when idled, so playback time passes only through
        // this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The saved positions, sorted by path. */
    private String positions() {
        // A TreeMap sorts by path, which keeps the string the tests compare against stable.
        return new java.util.TreeMap<>((Map<?, ?>) call("positions", null)).toString();
    }

    /** Waits while the clock moves on, for what the player only finds by polling. */
    private static void until(java.util.function.BooleanSupplier done) {
        // Each poll first moves the clock 10 ms, because without it the player's polling never
        // runs.
        assertTrue(Dart.waitFor(() -> {
            advance(10);
            return done.getAsBoolean();
        }, 10_000));
    }

    private long position() {
        return (Long) state().get("position");
    }

    @Test
    public void playRepliesTextureAudioOrGone() {
        dart.listen("svid/player/events");
        Object texture = call("play", "{'items':[{'path':'" + v + "','video':true},{'path':'" + a + "'}],'rows':'r1'}");
        // A video item yields a texture id above 0; audio-only play calls reply -1.
        assertTrue((Long) texture > 0);
        ready();
        Map<String, Object> s = state();
        assertEquals(v, s.get("id"));
        assertEquals(20000L, s.get("duration"));
        assertEquals(64, s.get("width"));
        assertEquals(true, s.get("playing"));
        assertEquals(2, s.get("count"));
        assertEquals(texture, call("texture", null));
        assertEquals("r1", call("playing", null));
        // The last pushed event must name the item now playing.
        assertTrue(dart.events.get(dart.events.size() - 1).contains("\"id\":\"" + v + "\""));

        assertEquals(-1L, play(1, a, b));
        ready();
        assertEquals(b, state().get("id"));
        // Only the chosen item must resolve; others are dropped.
        assertEquals(-1L, play(1, "/gone/x.m4a", a));
        assertEquals(1, state().get("count"));
        // When the chosen item itself is gone, the reply is "gone".
        assertEquals("gone", play(1, a, "/gone/x.m4a"));
    }

    @Test
    public void transportJobs() {
        play(0, a, b, v);
        ready();
        call("pause", null);
        advance(1000);
        assertEquals(false, state().get("playing"));
        call("seek", "{'ms':4000}");
        call("speed", "{'value':2.0}");
        call("resume", null);
        advance(1000);
        // Seeking to 4000 and playing 1000 ms at speed 2 gives 4000 + 2 × 1000 = 6000.
        assertEquals(6000L, position());
        assertEquals(2.0, state().get("speed"));
        call("next", null);
        ready();
        assertEquals(b, state().get("id"));
        call("jumpTo", "{'path':'" + v + "'}");
        assertEquals(2, state().get("index"));
        // v is the last of three items, so there is no next one until repeat mode 2 and shuffle
        // are set.
        assertEquals(false, state().get("hasNext"));
        call("repeat", "{'mode':2}");
        call("shuffle", "{'on':true}");
        assertEquals(true, state().get("hasNext"));
        assertEquals(2, state().get("repeat"));
        assertEquals(true, state().get("shuffle"));
        call("stop", null);
        assertEquals(0, state().get("count"));
        // stop empties the queue, returns the player to idle and clears the rows answered by
        // playing.
        assertEquals(Player.STATE_IDLE, state().get("state"));
        assertNull(call("playing", null));
    }

    @Test
    public void previousWithinAndAfterThreeSeconds() {
        play(1, a, b);
        ready();
        // Within the first 3 s, previous moves to the earlier item.
        advance(2500);
        call("previous", null);
        assertEquals(a, state().get("id"));
        call("next", null);
        ready();
        advance(3500);
        // After 3.5 s, previous restarts the same item at 0.
        call("previous", null);
        assertEquals(b, state().get("id"));
        assertEquals(0L, position());
        // The first item has no previous one: it restarts.
        call("jumpTo", "{'path':'" + a + "'}");
        call("previous", null);
        assertEquals(a, state().get("id"));
    }

    @Test
    public void endedItemResumesFromStartAndErrorsReachSnapshots() {
        play(0, a);
        ready();
        // 21 s is past the 20 s duration, so the item has ended.
        advance(21000);
        assertEquals(Player.STATE_ENDED, state().get("state"));
        call("resume", null);
        ready();
        assertEquals(true, state().get("playing"));
        // A file that is gone by the time it is read fails the player.
        play(0, a + ".missing");
        assertTrue(Dart.waitFor(() -> state().get("error") != null, 10_000));
        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", state().get("error"));
        assertEquals(Player.STATE_IDLE, state().get("state"));
    }

    @Test
    public void audioOnlyAndQuality() {
        Object texture = call("play", "{'items':[{'path':'" + v + "','video':true}]}");
        ready();
        assertEquals(-1L, call("audioOnly", "{'on':true}"));
        assertEquals(-1L, call("texture", null));
        assertEquals(true, state().get("audioOnly"));
        // Turning audio-only off returns the texture id given by the first play.
        assertEquals(texture, call("audioOnly", "{'on':false}"));
        assertEquals(false, state().get("audioOnly"));
        // Local items have no quality to change: nothing reloads.
        advance(2000);
        call("quality", "{'height':360}");
        // Position stays at 2000, so changing the quality did not reload the item.
        assertEquals(2000L, position());
        assertEquals(false, state().get("online"));
    }

    @Test
    public void positionJobsAndTheirRules() {
        call("keepPositions", "{'places':{'" + a + "':13000,'" + b + "':0}}");
        // b's zero is not kept, and a's later 9000 leaves its 13000 in place.
        call("keepPositions", "{'places':{'" + a + "':9000,'" + v + "':11000}}");
        assertEquals("{" + a + "=13000, " + v + "=11000}", positions());
        // A saved position within the last 8 s of the known duration starts over.
        call("play", "{'items':[{'path':'" + a + "','duration':20}]}");
        // a was saved at 13000 of 20 s, leaving 7000 ms < 8 s, so it starts at 0; v at 11000
        // leaves 9000 ms and resumes.
        assertEquals(0L, position());
        call("play", "{'items':[{'path':'" + v + "','duration':20}]}");
        assertEquals(11000L, position());
        call("forgetPositions", "{'ids':['" + v + "']}");
        assertEquals("{" + a + "=13000}", positions());
    }

    @Test
    public void loopOnlyWhenBAfterA() {
        play(0, a);
        ready();
        // B before A is refused: loopA stays -1, as loopB does for an A of -1.
        call("loop", "{'a':4000,'b':2000}");
        assertEquals(-1L, state().get("loopA"));
        call("loop", "{'a':-1,'b':2000}");
        assertEquals(-1L, state().get("loopB"));
        call("loop", "{'a':2000,'b':4000}");
        // Setting a loop seeks to A.
        assertEquals(2000L, position());
        advance(2500);
        // Without the loop, 2000 + 2500 would be 4500; the loop brings it back into [2000, 4000).
        long at = position();
        assertTrue("looped back to " + at, at >= 2000 && at < 4000);
        assertEquals(4000L, state().get("loopB"));
        call("loop", null);
        advance(3000);
        // Calling loop with no arguments clears it, so playback runs past 4000.
        assertTrue(position() > 4000);
    }

    @Test
    public void sleepTimerAndEndOfItem() {
        play(0, a, b);
        ready();
        call("sleep", "{'ms':3000}");
        assertEquals(3000L, state().get("sleepLeft"));
        advance(3100);
        assertEquals(false, state().get("playing"));
        // The timer pauses playback when it runs out and leaves sleepLeft at 0.
        assertEquals(0L, state().get("sleepLeft"));
        // -1 stops at the end of the item, then clears itself.
        call("resume", null);
        call("sleep", "{'ms':-1}");
        assertEquals(-1L, state().get("sleepLeft"));
        // 20 s of playing reaches the end of a, where the player pauses at 20000 and stays on a.
        advance(20000);
        Map<String, Object> s = state();
        assertEquals(a, s.get("id"));
        assertEquals(false, s.get("playing"));
        assertEquals(20000L, s.get("position"));
        assertEquals(0L, s.get("sleepLeft"));
        call("resume", null);
        advance(100);
        assertEquals(b, state().get("id"));
    }

    @Test
    public void thumbAndFrame() {
        // A real 1 s video (AndroidMedia reads its frames).
        String clip = new File("stubs/youtube/media/v144.mp4").getAbsolutePath();
        Object thumb = call("thumb", "{'path':'" + clip + "','ms':500}");
        // thumb replies with image bytes, or null when the file is missing.
        assertTrue(((byte[]) thumb).length > 0);
        assertNull(call("thumb", "{'path':'/gone.mp4'}"));
        String saved = (String) call("frame", "{'path':'" + clip + "','ms':500,'name':'a:b'}");
        // The name 'a:b' is saved with its colon replaced by a space.
        assertTrue(saved, saved.contains("/a b"));
        // 5000 ms lies past the end of the 1 s clip, so no frame is saved.
        assertNull(call("frame", "{'path':'" + clip + "','ms':5000}"));
    }

    @Test
    public void windowVolumeAndPip() {
        call("setVolume", "{'value':1.0}");
        assertEquals(1.0, (Double) call("getVolume", null), 0.001);
        call("setVolume", "{'value':0.5}");
        // Asking for 0.5 reads back as 7/15 rather than 0.5.
        assertEquals(7 / 15.0, (Double) call("getVolume", null), 0.001);
        call("brightness", "{'value':0.005}");
        // A brightness of 0.005 is raised to 0.01; no value resets it to -1, the window's "no
        // override" value.
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001);
        call("brightness", null);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.0001);
        call("keepScreenOn", "{'on':true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("keepScreenOn", "{'on':false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call("pipConfig", "{'on':true,'width':4,'height':3}");
        // enterPip answers true once pipConfig has turned picture-in-picture on with a 4:3 shape.
        assertEquals(true, call("enterPip", null));
    }

    @Test
    public void openScreenRequests() {
        player.requestOpen();
        Dart.pass(50);
        // The request first goes into Dart as openScreen; Dart answered, so nothing is left for
        // takeOpenRequest.
        assertTrue(dart.intoDart.contains("svid/player openScreen null"));
        assertEquals(false, call("takeOpenRequest", null));
        // Dart without an answer leaves the request for takeOpenRequest, once.
        dart.messenger.setDartHandler((channel, method, args, result) -> result.notImplemented());
        player.requestOpen();
        Dart.pass(50);
        assertEquals(true, call("takeOpenRequest", null));
        assertEquals(false, call("takeOpenRequest", null));
    }

    @Test
    public void pipReceiverTogglesPlayback() {
        play(0, a);
        ready();
        // Each broadcast flips play and pause on the service's player.
        new PipReceiver().onReceive(app, new Intent());
        assertFalse(exo().isPlaying());
        new PipReceiver().onReceive(app, new Intent());
        assertTrue(exo().isPlaying());
    }

    @Test
    public void serviceSavesAndForgetsPositions() {
        play(0, a, b);
        ready();
        advance(6000);
        // Saved every 5 s while playing.
        assertEquals("{" + a + "=5000}", positions());
        call("pause", null);
        assertEquals("{" + a + "=6000}", positions());
        // On task removal while playing the service stays; while paused it saves and stops.
        call("resume", null);
        service.get().onTaskRemoved(null);
        // While playing, task removal leaves the service running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        call("pause", null);
        call("seek", "{'ms':12000}");
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("{" + a + "=12000}", positions());
        // A finished item is forgotten, and so is the last one when the queue ends.
        call("resume", null);
        // From 12000, 8100 ms passes the 20 s end of a, so the queue moves to b and a's position
        // is dropped.
        advance(8100);
        assertEquals(b, state().get("id"));
        assertEquals("{}", positions());
        ready();
        call("seek", "{'ms':19000}");
        // From 19000 in b, 5100 ms ends the queue, so b is dropped too.
        advance(5100);
        assertEquals(Player.STATE_ENDED, state().get("state"));
        assertEquals("{}", positions());
    }

    @Test
    public void youtubeItemsPlayThroughTheStandIn() {
        YoutubeStandIn.start();
        Object texture = call("play", "{'items':[{'path':'y1','youtube':'tinyClipA01','video':true,'height':240},"
                + "{'path':'y2','youtube':'muxedClip02'},{'path':'y3','youtube':'liveStream3'}]}");
        assertTrue((Long) texture > 0);
        ready();
        Map<String, Object> s = state();
        assertEquals(true, s.get("online"));
        // The available heights are 240 and 144; 240 plays at width 426, and 144 switches it to
        // 256.
        assertEquals(List.of(240, 144), s.get("heights"));
        assertEquals(426, s.get("width"));
        assertTrue((Long) s.get("duration") > 900);
        call("quality", "{'height':144}");
        ready();
        assertEquals(256, state().get("width"));
        assertEquals(-1L, call("audioOnly", "{'on':true}"));
        assertEquals(true, state().get("audioOnly"));
        call("next", null);
        ready();
        assertEquals("y2", state().get("id"));
        call("next", null);
        ready();
        // liveStream3 reports a duration of 0.
        assertEquals(0L, state().get("duration"));
        // A refused address is read again; one refused every time fails the item.
        AtomicInteger asked = new AtomicInteger();
        try {
            // The first address request is refused and later ones are allowed, so at least two
            // requests are made before playback is ready.
            YoutubeDataSource.Companion.setRefuseNextForTest(() -> asked.incrementAndGet() == 1);
            call("play", "{'items':[{'path':'y4','youtube':'otherClip07'}]}");
            ready();
            assertTrue(asked.get() >= 2);
            YoutubeDataSource.Companion.setRefuseNextForTest(() -> true);
            call("play", "{'items':[{'path':'y5','youtube':'tinyClipB04','audioOnly':true}]}");
            assertTrue(Dart.waitFor(() -> state().get("error") != null, 10_000));
            assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", state().get("error"));
        } finally {
            // The hook is cleared even when an assertion fails, so later tests are not refused.
            YoutubeDataSource.Companion.setRefuseNextForTest(null);
        }
        // A video that cannot be read fails when the player next checks its source.
        call("play", "{'items':[{'path':'y6','youtube':'serverFault'}]}");
        // until moves the clock, because the failure is found only when the player next checks its
        // source.
        until(() -> state().get("error") != null);
        assertEquals(Player.STATE_IDLE, state().get("state"));
    }
}
