package com.syviria.app.newpipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syviria.app.Dart;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import standin.YoutubeStandIn;

/** save4k/youtube as Dart calls it, answered from the YouTube stand-in through NewPipeHttp. */
@RunWith(RobolectricTestRunner.class)
public class NewPipeChannelTest {
    private static final String YT = "https://www.youtube.com/";
    private Dart dart;

    @Before
    public void setUp() {
        YoutubeStandIn.start();
        BinaryMessenger messenger =
                new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor().getBinaryMessenger();
        // NewPipeChannel.INSTANCE is one object, registered again on each test's new messenger.
        NewPipeChannel.INSTANCE.register(messenger);
        dart = new Dart(messenger);
    }

    private Dart.Reply send(String method, Object... args) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are name, value pairs: send("search", "query", "tiny", "page", 0) builds
        // {query=tiny, page=0}. Names must be strings, and the count must be even.
        for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
        return dart.call("save4k/youtube", method, map);
    }

    private JSONObject call(String method, Object... args) throws Exception {
        Dart.Reply reply = send(method, args);
        // A null code marks success; the reply's text becomes the failure message.
        assertNull(reply.toString(), reply.code);
        return new JSONObject((String) reply.value);
    }

    private static List<String> ids(JSONArray a, String key) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getString(key));
        return out;
    }

    private static String ids(JSONObject page, String name) throws Exception {
        // Example: [{"id":"a"},{"id":"b"}] gives "[a, b]", the form List.toString writes.
        return ids(page.getJSONArray(name), "id").toString();
    }

    @Test
    public void search() throws Exception {
        // With size 2, the results run tinyClipA01, muxedClip02, liveStream3, tinyClipB04. Page 0
        // is the first two and page 1 the next two, while page 3 lies past the end and so is
        // empty.
        assertEquals("[tinyClipA01, muxedClip02]", ids(call("search", "query", "tiny", "page", 0, "size", 2), "entries"));
        JSONArray second = call("search", "query", "tiny", "page", 1, "size", 2).getJSONArray("entries");
        assertEquals("[liveStream3, tinyClipB04]", ids(second, "id").toString());
        assertEquals("is_live", second.getJSONObject(0).getString("live_status"));
        assertEquals("Tiny clip four & friends", second.getJSONObject(1).getString("title"));
        assertEquals("[]", ids(call("search", "query", "tiny", "page", 3, "size", 2), "entries"));
    }

    @Test
    public void details() throws Exception {
        JSONObject d = call("details", "id", "tinyClipA01");
        assertEquals("Tiny Clips", d.getString("channel"));
        assertEquals(YT + "channel/UCtinyClipsStandIn00001A", d.getString("channelUrl"));
        assertEquals(12034, d.getLong("views"));
        assertEquals(310, d.getLong("likes"));
        // The upload time arrives as epoch milliseconds.
        assertEquals(Instant.parse("2024-03-01T12:00:00Z").toEpochMilli(), d.getLong("uploaded"));
        assertEquals("A test picture and a tone.\nMade with ffmpeg.", d.getString("description"));
        assertEquals("[muxedClip02, tinyClipB04, tinyClipC05, tinyClipD06]", ids(d, "related"));
        assertFalse(d.getBoolean("live"));
        assertTrue(call("details", "id", "liveStream3").getBoolean("live"));
    }

    @Test
    public void info() throws Exception {
        // Audio by bitrate, then video by height; sizes are those of the served files.
        JSONArray formats = call("info", "url", YT + "watch?v=tinyClipA01").getJSONArray("formats");
        assertEquals("[140, 251, 160, 133]", ids(formats, "format_id").toString());
        // Index 3 is the last entry, the second video format after the two audio ones.
        JSONObject top = formats.getJSONObject(3);
        assertEquals(240, top.getInt("height"));
        assertEquals("none", top.getString("acodec"));
        // The expected size is read from the served file, relative to the folder the tests run in.
        assertEquals(new File("stubs/youtube/media/v240.mp4").length(), top.getLong("filesize"));
        // A youtu.be short link is accepted as well as a watch?v= URL, and the muxed clip's first
        // format carries audio.
        JSONObject muxed = call("info", "url", "https://youtu.be/muxedClip02").getJSONArray("formats").getJSONObject(0);
        assertEquals("mp4a.40.2", muxed.getString("acodec"));
        JSONObject live = call("info", "url", YT + "watch?v=liveStream3");
        assertEquals("is_live", live.getString("live_status"));
        assertEquals(0, live.getJSONArray("formats").length());
    }

    @Test
    public void channelThenMore() throws Exception {
        // The @handle URL is resolved to the channel's URL with its UC id.
        JSONObject c = call("channel", "url", YT + "@tinyclips");
        assertEquals(YT + "channel/UCtinyClipsStandIn00001A", c.getString("url"));
        assertEquals(1520, c.getLong("subscribers"));
        assertTrue(c.getString("avatar").endsWith("w900-h900"));
        assertTrue(c.getString("banner").endsWith("w2120-h351"));
        assertEquals("[tinyClipA01, muxedClip02, tinyClipB04]", ids(c, "videos"));
        assertTrue(c.getBoolean("more"));
        // more continues the pager named by its key, channel: plus the URL first asked for. The
        // first page held three videos, and this one holds the last two.
        JSONObject more = call("more", "key", "channel:" + YT + "@tinyclips");
        assertEquals("[tinyClipC05, tinyClipD06]", ids(more, "items"));
        assertTrue(more.getJSONArray("items").getJSONObject(1).getBoolean("short"));
        assertFalse(more.getBoolean("more"));
        // A drained pager answers with an empty list, not an error.
        assertEquals("[]", ids(call("more", "key", "channel:" + YT + "@tinyclips"), "items"));
    }

    @Test
    public void feed() throws Exception {
        JSONObject f = call("feed", "url", YT + "channel/UCliveChannelStandIn0002");
        assertEquals("[liveStream3, otherClip07]", ids(f, "items"));
        assertTrue(f.getJSONArray("items").getJSONObject(0).getBoolean("live"));
    }

    @Test
    public void kiosks() {
        // This uses send, not call, because kiosks answers with a JSON array, which JSONObject
        // could not parse.
        assertEquals("[\"live\"]", send("kiosks").value);
    }

    @Test
    public void kiosk() throws Exception {
        JSONObject k = call("kiosk", "id", "Trending");
        assertEquals("[tinyClipA01, otherClip07, muxedClip02]", ids(k, "items"));
        assertTrue(k.getBoolean("more"));
        // The key kiosk: plus the id continues the Trending list past its first three items.
        assertEquals("[tinyClipB04]", ids(call("more", "key", "kiosk:Trending"), "items"));
        // The live kiosk is shown in the US only: from another country it is read again as US.
        NewPipeYoutube.INSTANCE.ready();
        NewPipe.init(NewPipeHttp.INSTANCE, new Localization("de", "DE"), new ContentCountry("DE"));
        try {
            assertEquals("[liveStream3]", ids(call("kiosk", "id", "live"), "items"));
        } finally {
            // finally restores en/US, so later tests in this JVM see the US settings again.
            NewPipe.init(NewPipeHttp.INSTANCE, new Localization("en", "US"), new ContentCountry("US"));
        }
    }

    @Test
    public void errors() {
        // Error codes are content for a missing video and reader for a server fault; a captcha
        // reply adds the message checked below.
        assertEquals("content", send("details", "id", "missingVid0").code);
        assertEquals("reader", send("info", "url", YT + "watch?v=serverFault").code);
        Dart.Reply captcha = send("info", "url", YT + "watch?v=tooManyReqs");
        assertEquals("reader reCaptcha Challenge requested", captcha.code + " " + captcha.message);
    }
}
