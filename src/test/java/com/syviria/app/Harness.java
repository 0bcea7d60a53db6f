/*
 * What Android and the installer do before MainActivity runs, for the start command and the tests:
 * the YouTube stand-in server, the native tools, the PlaybackService that SvidPlayer's
 * MediaController binds to (Robolectric starts no service by itself), and MediaPlayer's reading of
 * media (AndroidMedia).
 */
package com.syviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import androidx.media3.session.MediaSessionService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import standin.YoutubeStandIn;

final class Harness {
    private Harness() {}

    static void tools(Application app) {
        YoutubeStandIn.start();
        NativeTools.install(app);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AndroidMedia.players();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE);
        PlaybackService service = Robolectric.buildService(PlaybackService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(bind));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
