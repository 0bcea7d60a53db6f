/*
 * Checks the svid/engine method channel end to end, the way Dart would call it. Each test
 * registers SvidEngine.get(app) as the channel handler and event stream on a new FlutterEngine's
 * messenger, then drives it through the Dart helper, reading each reply's value, code and message
 * and the JSON events pushed on svid/engine/events. A local HTTP server, started once for the
 * class, serves clips made by /usr/bin/ffmpeg and a slow body. YouTube links are answered through
 * YoutubeStandIn. Finished files are checked with /usr/bin/ffprobe, so both tools must be
 * installed.
 */
package com.syviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import standin.YoutubeStandIn;

@RunWith(RobolectricTestRunner.class)
public class SvidEngineTest {
    private static final String CH = "svid/engine";
    private static final String YT = "https://www.youtube.com/watch?v=tinyClipA01";
    private static HttpServer server;
    private static String base;

    private Application app;
    private SvidEngine engine;
    private Dart dart;
    private File dir;

    /** One-second clips served at /clip.mp4 (picture and sound) and /mute.mp4; /slow.mp4 trickles. */
    @BeforeClass
    public static void serve() throws Exception {
        // slow.mp4 is 4 << 20 = 4,194,304 zero bytes, not a playable file. At 16384 bytes per
        // write with a 40 ms pause after each, it takes 256 × 40 ms ≈ 10 s to send, so it is still
        // downloading when the cancel and service tests act on it.
        Map<String, byte[]> files = Map.of("/clip.mp4", clip(true), "/mute.mp4", clip(false), "/slow.mp4", new byte[4 << 20]);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = files.get(path);
            // Unknown paths get a 404 with no body (length -1); the info test expects this to come
            // back with the error code "ytdlp".
            if (body == null) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            x.getResponseHeaders().add("Content-Type", "video/mp4");
            // The full length is declared before the body is streamed, so even slow.mp4 has a
            // known size from the start.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                for (int at = 0; at < body.length; at += 16384) {
                    out.write(body, at, Math.min(16384, body.length - at));
                    if (path.equals("/slow.mp4")) Thread.sleep(40);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Started once for the class and never stopped here; the tests that use the YT and
        // muxedClip02 links depend on it.
        YoutubeStandIn.start();
    }

    /**
     * Builds a 1 s H.264 yuv420p clip of ffmpeg's testsrc pattern at 160x120 and 10 fps. When
     * sound is true it adds a 440 Hz sine tone as 32 kbit/s AAC. The temp file is read into memory
     * and deleted, so the server keeps only bytes. Without sound the clip has no audio stream,
     * which is why an mp3 download of /mute.mp4 fails.
     */
    private static byte[] clip(boolean sound) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        List<String> args = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10"));
        if (sound) args.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac", "-b:a", "32k"));
        args.addAll(List.of("-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", f.getPath()));
        run(args.toArray(new String[0]));
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return b;
    }

    @AfterClass
    public static void stop() {
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeTools.install(app);
        BinaryMessenger messenger = new FlutterEngine(app).getDartExecutor().getBinaryMessenger();
        engine = SvidEngine.get(app);
        // The engine serves both the method calls and the event stream on the same messenger; both
        // are registered before dart.listen so that no event is missed.
        new MethodChannel(messenger, CH).setMethodCallHandler(engine);
        new EventChannel(messenger, "svid/engine/events").setStreamHandler(engine.listener());
        dart = new Dart(messenger);
        dart.listen("svid/engine/events");
        // Each test gets a new download folder; download() passes it as "dir", and the download
        // test checks that every result path lies under it.
        dir = Files.createTempDirectory("dl").toFile();
    }

    @Test
    public void prepareRepliesVersionAndClearsLeftovers() throws Exception {
        // mkdirs returning true proves the three directories did not exist before, so their
        // absence after prepare shows prepare removed them.
        File cache = new File(app.getCacheDir(), "yt-dlp");
        File[] left = {new File(cache, "youtube-nsig"), new File(cache, "tmp-old"), new File(app.getFilesDir(), "python3.9")};
        for (File f : left) assertTrue(f.mkdirs());
        Dart.Reply r = dart.call(CH, "prepare", null);
        Map<?, ?> v = (Map<?, ?>) r.value;
        // The version must start with four digits, a dot, two digits, a dot and two digits;
        // anything may follow.
        assertTrue(r.toString(), String.valueOf(v.get("version")).matches("\\d{4}\\.\\d\\d\\.\\d\\d.*"));
        assertEquals(BuildConfig.YTDLP_VERSION, v.get("bundled"));
        for (File f : left) assertFalse(f.getPath(), f.exists());
    }

    @Test
    public void updateAnswersWhatYtdlpSays() {
        // yt-dlp's proxy is a closed port (pom.xml): it cannot learn the latest version.
        Dart.Reply r = dart.call(CH, "update", null);
        assertEquals(r.toString(), "ytdlp", r.code);
        // The message must be a single line beginning with yt-dlp's error text, not its full
        // multi-line output.
        assertTrue(r.message, r.message.startsWith("ERROR: Unable to obtain version info") && !r.message.contains("\n"));
    }

    @Test
    public void infoOfYoutubeAndPlainLinks() throws Exception {
        // info replies with JSON text; "_reader" tells which reader answered, here newpipe for the
        // YouTube link.
        JSONObject yt = new JSONObject((String) dart.call(CH, "info", Map.of("url", YT)).value);
        assertEquals("newpipe", yt.getString("_reader"));
        assertEquals("tinyClipA01", yt.getString("id"));
        JSONObject info = new JSONObject((String) dart.call(CH, "info", Map.of("url", base + "/clip.mp4")).value);
        // The title comes from the served file name, clip.mp4.
        assertEquals("clip", info.getString("title"));
        assertEquals("mp4", info.getString("ext"));
        assertEquals("ytdlp", dart.call(CH, "info", Map.of("url", base + "/none")).code);
    }

    @Test
    public void downloadsEachKindFromYoutubeAndPlainLinks() throws Exception {
        // Each pair is a download kind and the codec list ffprobe must report for it; a video
        // holds an h264 stream then an aac stream, e.g. "h264,aac".
        String[][] kinds = {{"video", "h264,aac"}, {"mp3", "mp3"}, {"m4a", "aac"}};
        for (String url : new String[] {YT, base + "/clip.mp4"}) {
            String reader = url.equals(YT) ? "newpipe" : "yt-dlp";
            for (String[] k : kinds) {
                String id = reader + "-" + k[0];
                Dart.Reply r = dart.call(CH, "download", download(id, k[0], url));
                String path = (String) ((Map<?, ?>) r.value).get("path");
                // A video must end in ".mp4"; the other kinds must end in their own name, "mp3" or
                // "m4a".
                assertTrue(r.toString(), path.startsWith(dir.getPath()) && path.endsWith(k[0].equals("video") ? ".mp4" : k[0]));
                assertEquals(k[1], probe(path));
                // At least one event must carry both this download's id and the reader expected
                // for its link.
                assertTrue(dart.events.toString(), dart.events.stream().anyMatch(
                        e -> e.contains("\"id\":\"" + id + "\"") && e.contains("\"reader\":\"" + reader + "\"")));
            }
        }
    }

    @Test
    public void ffmpegFailureIsReportedAsSuch() {
        Dart.Reply r = dart.call(CH, "download", download("mute", "mp3", base + "/mute.mp4"));
        assertEquals(r.toString(), "ffmpeg", r.code);
    }

    @Test
    public void ytdlpTakesOverWhenNewPipeGivesUp() {
        // muxedClip02 has no audio-only stream: NewPipe declines it (no_audio).
        Dart.Reply r = dart.call(CH, "download", download("up", "m4a", "https://www.youtube.com/watch?v=muxedClip02"));
        // yt-dlp has no way to the stand-in: its own error is the answer.
        assertEquals(r.toString(), "ytdlp", r.code);
        // The message must contain yt-dlp's own line for the clip, which shows yt-dlp ran after
        // NewPipe declined.
        assertTrue(r.message, r.message.contains("[youtube] muxedClip02"));
    }

    @Test
    public void cancelStopsDownloadAndDiscardRemovesWhatItLeft() {
        // Two slow downloads are sent without waiting: "a" first and then "b".
        Dart.Reply queuedFirst = dart.send(CH, "download", download("a", "video", base + "/slow.mp4"));
        Dart.Reply queued = dart.send(CH, "download", download("b", "video", base + "/slow.mp4"));
        // The first event shows work has begun before anything is cancelled.
        assertTrue(Dart.waitFor(() -> !dart.events.isEmpty(), 30_000));
        assertEquals(true, dart.call(CH, "cancel", Map.of("id", "b")).value);
        assertEquals("cancelled", queued.code);
        assertEquals(true, dart.call(CH, "cancel", Map.of("id", "a")).value);
        assertTrue(Dart.waitFor(() -> queuedFirst.done, 10_000));
        assertEquals("cancelled", queuedFirst.code);
        // A second cancel of a finished id answers false.
        assertEquals(false, dart.call(CH, "cancel", Map.of("id", "a")).value);
        // The cancelled download leaves its temp folder "tmp-<id>" under the cache's yt-dlp folder
        // until discard removes it; b left nothing, so discarding it answers false.
        File left = new File(app.getCacheDir(), "yt-dlp/tmp-a");
        assertTrue(left.exists());
        assertEquals(true, dart.call(CH, "discard", Map.of("id", "a")).value);
        assertFalse(left.exists());
        assertEquals(false, dart.call(CH, "discard", Map.of("id", "b")).value);
    }

    @Test
    public void serviceFollowsTheGate() {
        Dart.Reply r = dart.send(CH, "download", download("s", "video", base + "/slow.mp4"));
        Dart.pass(200);
        // Robolectric only records the start request, so the test creates the service itself from
        // the recorded intent and gives it start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The time limit: the service ends and is not started again until the app is in front.
        service.get().onTimeout(1, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        int seen = dart.events.size();
        // The engine must push at least one more event after the service ends.
        assertTrue(Dart.waitFor(() -> dart.events.size() > seen, 30_000));
        // No new start is recorded until appInFront is called.
        assertNull(shadowOf(app).getNextStartedService());
        engine.appInFront();
        assertNotNull(shadowOf(app).getNextStartedService());
        // Cancelled before the service reached the foreground: the stop waits for it.
        dart.call(CH, "cancel", Map.of("id", "s"));
        assertTrue(Dart.waitFor(() -> r.done, 10_000));
        // No stop is recorded while the service has not reached the foreground. The service
        // created next, with start id 2, must stop itself.
        assertNull(shadowOf(app).getNextStoppedService());
        service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * The arguments of a download call; height is always 360 and dir is this test's folder.
     */
    private Map<String, Object> download(String id, String kind, String url) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("url", url);
        m.put("kind", kind);
        m.put("height", 360);
        m.put("dir", dir.getPath());
        return m;
    }

    private static String probe(String path) throws Exception {
        // ffprobe prints one codec name per line; the newlines become commas, giving e.g.
        // "h264,aac".
        return run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", path)
                .trim().replace('\n', ',');
    }

    /**
     * Errors are merged into the output and all of it is read before waitFor, so a full pipe
     * cannot block the process. The output also becomes the assertion message when the exit code
     * is not 0.
     */
    private static String run(String... args) throws Exception {
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
