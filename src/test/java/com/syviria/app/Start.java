/*
 * The start command (README): starts MainActivity under Robolectric with the YouTube stand-in
 * server running and the native tools in place, then plays Dart's part from a file of lines
 * (-Dcalls=FILE):
 *   <channel> <method> <JSON arguments>   a call as Dart sends it; prints its reply
 *   send <channel> <method> <JSON>        the same without waiting; its reply prints when it comes
 *   intent send <text> | intent view <uri> a new intent (first in the file: the launch intent)
 *   wait <ms>                             lets time pass
 * $downloadDir in a line stands for the folder svid/platform downloadDir replies. Events pushed on
 * the event channels and calls into Dart are printed as they happen.
 */
package com.syviria.app;

import android.content.Intent;
import android.net.Uri;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String DIR = "$downloadDir";

    @Test
    public void run() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example.calls")))) {
            if (!line.isBlank() && !line.trim().startsWith("#")) lines.add(line.trim());
        }
        Harness.tools(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (!lines.isEmpty() && lines.get(0).startsWith("intent ")) launch = intent(lines.remove(0));
        ActivityController<MainActivity> controller = Harness.launch(launch);
        Dart dart = new Dart(controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger(), System.out);
        dart.listen("svid/engine/events");
        dart.listen("svid/player/events");
        String dir = null;
        for (String line : lines) {
            if (line.contains(DIR)) {
                if (dir == null) dir = (String) dart.call("svid/platform", "downloadDir", null).value;
                line = line.replace(DIR, dir);
            }
            if (line.startsWith("intent ")) {
                System.out.println(line);
                controller.newIntent(intent(line));
                Dart.pass(10);
            } else if (line.startsWith("wait ")) {
                Dart.pass(Long.parseLong(line.substring(5).trim()));
            } else {
                // A call prints its reply when it comes; only "send" goes on without it.
                boolean wait = !line.startsWith("send ");
                String[] p = (wait ? line : line.substring(5).trim()).split(" ", 3);
                Dart.Reply reply = dart.send(p[0], p[1], p.length > 2 ? Json.read(p[2]) : null,
                        r -> System.out.println(p[0] + " " + p[1] + " -> " + r));
                if (wait && !Dart.waitFor(() -> reply.done, 120_000)) throw new AssertionError("no reply to " + line);
            }
        }
        controller.pause().stop().destroy();
    }

    private static Intent intent(String line) {
        String[] p = line.split(" ", 3);
        if (p[1].equals("view")) return new Intent(Intent.ACTION_VIEW, Uri.parse(p[2]));
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, p[2]);
    }
}
