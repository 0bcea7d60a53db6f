/*
 * Robolectric tests of the svid/platform channel, together with the player hand-offs, driven as
 * Dart would drive them against a MainActivity launched through Harness. setUp registers two
 * content providers, and each test then calls start with its launch intent before making any call,
 * because the Dart helper needs the launched engine's messenger. Results are checked as reply
 * values and through side effects seen via Robolectric shadows: started activities, provider rows,
 * installer sessions, shortcuts and the clipboard. Calls that Android pushes back into Dart are
 * read from dart.intoDart after the main looper has been run.
 */
package com.syviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Dart dart;
    /**
     * The media provider is kept so that tests can read its rows directly, as the publish and
     * delete checks do.
     */
    private TestProviders.Media media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(TestProviders.Media.class, "media");
        Robolectric.setupContentProvider(TestProviders.Docs.class, "legacy.docs");
    }

    /**
     * Each call launches a new activity, so the launch intent decides what the activity starts
     * with, such as shared text or the OPEN_PLAYER action.
     */
    private void start(Intent launch) {
        controller = Harness.launch(launch);
        activity = controller.get();
        dart = new Dart(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger());
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Arguments are written as JSON and read into codec values; errors and notImplemented come
     * back as their text, such as "error NullPointerException null", while successes come back as
     * the raw value.
     */
    private Object call(String method, String json) {
        Dart.Reply reply = dart.call("svid/platform", method, Json.read(json));
        return reply.code != null || reply.notImplemented ? reply.toString() : reply.value;
    }

    /**
     * Creates the folder if needed and writes a file of that many zero bytes.
     */
    private File file(File dir, String name, int bytes) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    /**
     * Writes a 5-byte file under files/docs and returns a document address with its name;
     * legacyDownloads later reports those 5 bytes for it.
     */
    private String doc(String name) throws Exception {
        file(new File(app.getFilesDir(), "docs"), name, 5);
        return "content://legacy.docs/document/" + name;
    }

    @Test
    public void folders() {
        start();
        String dir = (String) call("downloadDir", "{}");
        // The download folder must exist on disk and be named SSVID.
        assertTrue(dir.endsWith("/SSVID") && new File(dir).isDirectory());
        // The cast expects freeBytes to arrive as a Long, not an Integer.
        assertTrue((Long) call("freeBytes", "{}") > 0);
        assertEquals(app.getNoBackupFilesDir().getAbsolutePath(), call("noBackupDir", "{}"));
    }

    @Test
    public void publishedMediaIsFoundOpenedSharedAndDeleted() throws Exception {
        start();
        // The clip starts in the download folder so that publish has a file to move.
        File clip = file(new File((String) call("downloadDir", "{}")), "clip.mp4", 100);
        String published = (String) call("publish", "{\"path\":\"" + clip.getPath() + "\"}");
        // Publishing moves the file: the old path is gone, the new one sits under Movies/SSVID
        // with the same 100 bytes, and the provider row has is_pending 0.
        assertTrue(published, published.endsWith("Movies/SSVID/clip.mp4"));
        assertFalse(clip.exists());
        assertEquals(100, new File(published).length());
        assertEquals(0, (int) media.rows.values().iterator().next().getAsInteger("is_pending"));
        String arg = "{\"path\":\"" + published + "\"}";
        assertEquals(true, call("exists", arg));
        assertEquals(true, call("open", arg));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // open views the MediaStore address of the published row; the id is 1 because it is the
        // provider's first row.
        assertEquals("content://media/external/video/media/1", view.getDataString());
        assertEquals("video/mp4", view.getType());
        assertEquals(true, call("share", "{\"path\":\"" + published + "\",\"mime\":\"video/x-test\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // share starts a chooser that wraps the send intent, and the mime type passed by Dart is
        // the one set on it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/x-test", send.getType());
        assertEquals(true, call("delete", arg));
        // delete removes the provider row, after which exists, open and share all answer false for
        // that path.
        assertTrue(media.rows.isEmpty());
        assertEquals(false, call("exists", arg));
        assertEquals(false, call("open", arg));
        assertEquals(false, call("share", arg));
        // A second publish of a file no longer there leaves its path as it was.
        assertEquals(clip.getPath(), call("publish", "{\"path\":\"" + clip.getPath() + "\"}"));
    }

    @Test
    public void uriForPrefersDocumentThenMediaStoreThenFileProvider() throws Exception {
        start();
        // A document address is used as given: exists, open and delete all act on it, and open
        // sends the address itself as the intent data.
        String address = doc("old.mp4");
        assertEquals(true, call("exists", "{\"path\":\"" + address + "\"}"));
        call("open", "{\"path\":\"" + address + "\"}");
        assertEquals(address, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(true, call("delete", "{\"path\":\"" + address + "\"}"));
        assertEquals(false, call("exists", "{\"path\":\"" + address + "\"}"));
        // An own file is served through the FileProvider; one outside its roots is not reachable.
        File own = file(app.getCacheDir(), "a b.m4a", 3);
        call("open", "{\"path\":\"" + own.getPath() + "\"}");
        assertEquals(FileProvider.getUriForFile(app, "com.syviria.app.files", own),
                shadowOf(activity).getNextStartedActivity().getData());
        // A temp file in the system temp folder lies outside the provider roots, so exists answers
        // false.
        File outside = File.createTempFile("outside", ".mp4");
        assertEquals(false, call("exists", "{\"path\":\"" + outside.getPath() + "\"}"));
        // offMain replies a failure with the exception's class name as the code.
        assertEquals("error NullPointerException null", call("exists", "{}"));
    }

    @Test
    public void previewPlaysSeeksInsideTrackAndReportsDone() throws Exception {
        start();
        File song = new File(app.getFilesDir(), "song.m4a");
        // A real m4a is copied from the stubs folder, resolved against the working directory, so
        // that AndroidMedia has media to read.
        Files.copy(Paths.get("stubs/youtube/media/a.m4a"), song.toPath());
        // The 1000 ms file (AndroidMedia reads its length): from 5000 starts at 0.
        assertEquals(true, call("previewPlay", "{\"path\":\"" + song.getPath() + "\",\"from\":5000}"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The requested 5000 ms lies past the 1000 ms track, so playback starts at 0.
        assertEquals(0, call("previewPosition", "{}"));
        assertEquals(true, call("previewPlay", "{\"path\":\"" + song.getPath() + "\",\"from\":500}"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int at = (Integer) call("previewPosition", "{}");
        // A start inside the track is kept, so the position is at least 500 and still below the
        // length.
        assertTrue("at " + at, at >= 500 && at < 1000);
        // Three seconds of main-looper time let the track finish, and the end is pushed into Dart
        // as previewDone with no arguments.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(dart.intoDart.contains("svid/platform previewDone null"));
        assertNull(call("previewStop", "{}"));
        assertEquals(0, call("previewPosition", "{}"));
        // Stop answers null and resets the position to 0, and a missing file cannot be played.
        assertEquals(false, call("previewPlay", "{\"path\":\"/missing.mp3\"}"));
    }

    @Test
    public void legacyDownloadsAndEarlierApp() throws Exception {
        start();
        // Without downloads.db both calls give the empty answers: false and an empty list.
        assertEquals(false, call("hadEarlierApp", "{}"));
        assertEquals(List.of(), call("legacyDownloads", "{}"));
        File video = file(app.getFilesDir(), "v.mp4", 7);
        // openOrCreateDatabase needs the databases folder to exist already.
        app.getDatabasePath("downloads.db").getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("downloads.db"), null)) {
            db.execSQL("CREATE TABLE finished_missions (path TEXT, url TEXT, bytes_downloaded INTEGER, timestamp INTEGER, kind TEXT)");
            // Four rows: a document, an own video, a file that is no longer there, and a second
            // row for the same video with kind "s".
            Object[][] rows = {
                {doc("a.m4a"), "https://x/a", 5, 20, "a"},
                {Uri.fromFile(video).toString(), "https://x/v", 7, 10, "v"},
                {Uri.fromFile(new File("/gone.mp4")).toString(), "https://x/g", 1, 5, "v"},
                {Uri.fromFile(video).toString(), "https://x/s", 1, 1, "s"},
            };
            for (Object[] r : rows) db.execSQL("INSERT INTO finished_missions VALUES (?,?,?,?,?)", r);
        }
        assertEquals(true, call("hadEarlierApp", "{}"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> out = (List<Map<String, Object>>) call("legacyDownloads", "{}");
        // Only two rows come back, so the missing file and the "s" row are both left out; the
        // video is listed by its absolute path and not as a file URI.
        assertEquals(2, out.size());
        assertEquals(video.getAbsolutePath(), out.get(0).get("address"));
        assertEquals(false, out.get(0).get("audio"));
        assertEquals("a.m4a", out.get(1).get("name"));
        assertEquals(true, out.get(1).get("audio"));
        // The byte count comes from bytes_downloaded and is handed over as a Long.
        assertEquals(5L, out.get(1).get("bytes"));
    }

    @Test
    public void legacyYoutubeLibrary() throws Exception {
        start();
        // With no ssvid.db there is nothing to import, and the answer is null.
        assertNull(call("legacyYoutubeLibrary", "{}"));
        app.getDatabasePath("ssvid.db").getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ssvid.db"), null)) {
            db.execSQL("CREATE TABLE subscriptions (uid INTEGER, service_id INTEGER, url TEXT, name TEXT, avatar_url TEXT, subscriber_count INTEGER)");
            // Of these two subscriptions only one is expected, and it carries no subscribers key,
            // so it is the row with service 0 and a count of -1.
            db.execSQL("INSERT INTO subscriptions VALUES (1, 0, 'https://www.youtube.com/channel/UC1', 'One', '', -1), (2, 3, 'https://x/c', 'Other', null, 5)");
            db.execSQL("CREATE TABLE streams (uid INTEGER, service_id INTEGER, url TEXT, title TEXT, uploader TEXT, uploader_url TEXT, duration INTEGER, thumbnail_url TEXT)");
            // The second stream has no watch URL, so the playlist keeps only the first, with its
            // id taken from the v parameter.
            db.execSQL("INSERT INTO streams VALUES (1, 0, 'https://www.youtube.com/watch?v=aaaaaaaaaaa', 'A', 'One', null, 61, null), (2, 0, 'https://example.com/nothing', 'B', null, null, 0, null)");
            db.execSQL("CREATE TABLE playlists (uid INTEGER, name TEXT, display_index INTEGER)");
            db.execSQL("INSERT INTO playlists VALUES (1, 'Mine', 0)");
            db.execSQL("CREATE TABLE playlist_stream_join (playlist_id INTEGER, stream_id INTEGER, join_index INTEGER)");
            db.execSQL("INSERT INTO playlist_stream_join VALUES (1, 1, 0), (1, 2, 1)");
            db.execSQL("CREATE TABLE stream_history (stream_id INTEGER, access_date INTEGER, repeat_count INTEGER)");
            // Two history rows for the same stream are expected to merge into one entry with the
            // later time 200 and a play count of 2, while the position 4000 comes from
            // stream_state.
            db.execSQL("INSERT INTO stream_history VALUES (1, 100, 0), (1, 200, 2)");
            db.execSQL("CREATE TABLE stream_state (stream_id INTEGER, progress_time INTEGER)");
            db.execSQL("INSERT INTO stream_state VALUES (1, 4000)");
        }
        JSONObject out = new JSONObject((String) call("legacyYoutubeLibrary", "{}"));
        assertEquals(1, out.getJSONArray("subscriptions").length());
        assertFalse(out.getJSONArray("subscriptions").getJSONObject(0).has("subscribers"));
        JSONObject list = out.getJSONArray("playlists").getJSONObject(0);
        assertEquals(1, list.getJSONArray("videos").length());
        assertEquals("aaaaaaaaaaa", list.getJSONArray("videos").getJSONObject(0).getString("id"));
        JSONObject watched = out.getJSONArray("history").getJSONObject(0);
        assertEquals(200, watched.getLong("watchedAt"));
        assertEquals(2, watched.getLong("plays"));
        assertEquals(4000, watched.getLong("position"));
        // A missing table leaves its part empty.
        assertEquals(0, out.getJSONArray("searches").length());
        // The remote playlist count is expected as 0.
        assertEquals(0, out.getInt("remotePlaylists"));
    }

    @Test
    public void legacyPremium() throws Exception {
        start();
        // With no saved preferences the answer is null.
        assertNull(call("legacyPremium", "{}"));
        app.getSharedPreferences("com.syviria.app_preferences", Context.MODE_PRIVATE).edit()
                .putString("premium_plan_v2", "yearly").putString("premium_license_key", " ")
                .putLong("premium_expires_epoch_v2", 99L).putBoolean("premium_active_v2", true).commit();
        JSONObject prefs = new JSONObject((String) call("legacyPremium", "{}")).getJSONObject("prefs");
        assertEquals("yearly", prefs.getString("premium_plan_v2"));
        assertEquals(99L, prefs.getLong("premium_expires_epoch_v2"));
        assertTrue(prefs.getBoolean("premium_active_v2"));
        assertFalse(prefs.has("premium_license_key"));
    }

    @Test
    public void sharedTextIsTakenOnceAndLaterSharesArePushed() {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://a.example/1"));
        assertEquals("https://a.example/1", call("takeSharedText", "{}"));
        // The shared text is handed out once; the second take is null.
        assertNull(call("takeSharedText", "{}"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/2")));
        // Only the VIEW intent is forwarded; a send of type image/png is ignored even though it
        // carries text.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "no"));
        // Dart.pass runs the main looper so that the pushed call is recorded before the list is
        // compared.
        Dart.pass(10);
        assertEquals(List.of("svid/platform shared \"https://a.example/2\""), dart.intoDart);
    }

    @Test
    public void shareTargetClipboardAndText() {
        start();
        assertEquals(true, call("publishShareTarget", "{\"label\":\"Save link\"}"));
        // The share target is published as a dynamic shortcut with the given label and the
        // download-link category.
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("Save link", shortcut.getShortLabel().toString());
        assertTrue(shortcut.getCategories().contains("com.syviria.app.category.DOWNLOAD_LINK"));
        assertNull(call("clipText", "{}"));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "x".repeat(9000)));
        // An empty clipboard gives null, and the 9000-character clip comes back cut to 8192
        // characters.
        assertEquals(8192, ((String) call("clipText", "{}")).length());
        assertEquals(true, call("shareText", "{\"text\":\"hello\"}"));
        // shareText also goes through a chooser, and the text rides on the wrapped send intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceFacts() {
        start();
        Settings.Global.putString(app.getContentResolver(), "device_name", "Test phone");
        assertEquals("Test phone", call("deviceName", "{}"));
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) call("deviceInfo", "{}");
        // The expected "(API 35)" depends on the SDK level the tests run at.
        assertTrue(String.valueOf(info.get("os")).endsWith("(API 35)"));
        assertTrue(call("exitReasons", "{}") instanceof List);
        assertTrue(call("is64Bit", "{}") instanceof Boolean);
        // An unknown method answers notImplemented rather than an error.
        assertEquals("notImplemented", call("noSuchThing", "{}"));
    }

    @Test
    public void emailTaskAndPermissions() {
        start();
        assertEquals(false, call("canOpenEmailApp", "{}"));
        // openEmailApp still answers true and starts an email-category intent, even though
        // canOpenEmailApp said false.
        assertEquals(true, call("openEmailApp", "{}"));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals(true, call("moveToBack", "{}"));
        // requestNotifications answers null and asks for POST_NOTIFICATIONS through the activity.
        assertNull(call("requestNotifications", "{}"));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playerHandOffs() {
        start(new Intent("com.syviria.app.OPEN_PLAYER"));
        // Listening first gives the picture-in-picture change below a sink to push to.
        dart.listen("svid/player/events");
        Dart.pass(10);
        // Launching with OPEN_PLAYER makes Android call openScreen on svid/player with no
        // arguments.
        assertEquals(List.of("svid/player openScreen null"), dart.intoDart);
        controller.newIntent(new Intent("com.syviria.app.OPEN_PLAYER"));
        Dart.pass(10);
        // A second OPEN_PLAYER intent adds exactly one more call, and neither intent is taken for
        // shared text.
        assertEquals(2, dart.intoDart.size());
        assertFalse(dart.intoDart.stream().anyMatch(c -> c.contains("shared")));
        activity.onPictureInPictureModeChanged(true, app.getResources().getConfiguration());
        // The picture-in-picture change is pushed as the latest player event with pip true.
        assertTrue(dart.events.get(dart.events.size() - 1).contains("\"pip\":true"));
    }

    @Test
    public void installUpdateAndPermission() throws Exception {
        start();
        // A missing APK opens no session.
        assertTrue(((String) call("installUpdate", "{\"path\":\"/missing.apk\"}")).startsWith("failed: "));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertTrue(installer.getAllSessions().isEmpty());
        File apk = file(app.getFilesDir(), "update.apk", 4);
        assertEquals("committed", call("installUpdate", "{\"path\":\"" + apk.getPath() + "\",\"notice\":{\"title\":\"2.1\"}}"));
        // The notice title passed by Dart becomes the session's app label.
        assertEquals("2.1", installer.getAllSessions().get(0).getAppLabel());
        // Robolectric answers the commit at once without a status extra, which InstallReceiver
        // reads as STATUS_FAILURE: Dart hears it, and the session in flight goes to the system
        // installer.
        assertTrue(Dart.waitFor(() -> dart.intoDart.stream().anyMatch(c -> c.startsWith("svid/platform installStatus {\"status\":1,")), 5000));
        // The hand-off to the system installer is started from the application, views the APK type
        // and uses a content address.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content", view.getData().getScheme());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstallUpdate", "{}"));
        // Once installs may be requested, canInstallUpdate is true and openInstallSettings opens
        // the unknown-sources screen for this package.
        assertEquals(true, call("openInstallSettings", "{}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.syviria.app", settings.getDataString());
    }
}
