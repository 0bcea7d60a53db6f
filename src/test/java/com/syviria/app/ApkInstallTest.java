package com.syviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    private Application app;
    private final List<String> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApkInstaller.INSTANCE.setOnStatus((status, message) -> {
            statuses.add(status + " " + message);
            return kotlin.Unit.INSTANCE;
        });
    }

    private String installApk() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        return ApkInstaller.INSTANCE.install(app, apk.getPath(), Map.of("title", "Update 2.1"));
    }

    @Test
    public void installCommitsSessionAndFailureIsHandedToSystemInstaller() throws Exception {
        assertEquals("committed", installApk());
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("Update 2.1", sessions.get(0).getAppLabel());
        // Robolectric answers the commit's PendingIntent at once, without a status extra, which
        // InstallReceiver reads as STATUS_FAILURE: the session in flight goes to the system installer.
        Dart.waitFor(() -> !statuses.isEmpty(), 5000);
        assertEquals(PackageInstaller.STATUS_FAILURE + " null; handed to the system installer", statuses.get(0));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content", view.getData().getScheme());
        // A later final status has no session in flight: reported as it is, nothing handed off.
        app.sendBroadcast(new Intent(app, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Dart.waitFor(() -> statuses.size() == 2, 5000);
        assertEquals(PackageInstaller.STATUS_SUCCESS + " null", statuses.get(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingFileFailsWithoutSession() {
        String reply = ApkInstaller.INSTANCE.install(app, "/nope/missing.apk", Map.of());
        assertTrue(reply, reply.startsWith("failed: "));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void pendingUserActionStartsConfirmationOnly() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Without a confirmation intent nothing is shown and no status is reported.
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A final status without a session in flight keeps the system's detail as it is.
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        assertEquals(List.of(PackageInstaller.STATUS_FAILURE + " INSTALL_FAILED_INVALID_APK"), statuses);
    }
}
