/*
 * Drives InstallReceiver with package installer result intents and checks what it starts and what
 * it reports through ApkInstaller's status callback. Each test first routes every reported status
 * into a list as "status message" text, so one assertion can compare everything reported. The
 * single expected entry shows that neither pending-user-action delivery reports anything.
 */
package com.syviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import java.util.List;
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
        // ApkInstaller is a shared singleton, so the callback is replaced before each test;
        // returning Unit satisfies the Kotlin function type.
        ApkInstaller.INSTANCE.setOnStatus((status, message) -> {
            statuses.add(status + " " + message);
            return kotlin.Unit.INSTANCE;
        });
    }

    @Test
    public void pendingUserActionStartsConfirmationOnly() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The flag is needed because the activity is started from a receiver's context rather than
        // from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Without a confirmation intent nothing is shown and no status is reported.
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A final status without a session in flight keeps the system's detail as it is.
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        // The last intent carries no status extra, yet it is reported as STATUS_FAILURE with the
        // message text unchanged.
        assertEquals(List.of(PackageInstaller.STATUS_FAILURE + " INSTALL_FAILED_INVALID_APK"), statuses);
    }
}
