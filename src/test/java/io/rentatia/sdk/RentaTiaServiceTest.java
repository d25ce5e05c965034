/*
 * Checks RentaTiaService and CrBootReceiver: starting the service posts a foreground notification
 * and brings the SDK to sharing. A boot broadcast restarts the service when start-on-boot is on
 * and sharing was on, and not when either is off or the broadcast is a locked boot. Each test gets
 * a fresh RentaTia, opted in and registered with the service through configure, and closes it
 * afterwards. bootStartsService empties Robolectric's record of started services, delivers the
 * boot broadcast and reports whether RentaTiaService was what got started.
 */
package io.rentatia.sdk;

import static io.rentatia.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** SDK job 16 of PLAN.md: the foreground service and the restart after boot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RentaTiaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private RentaTia cr;

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    @Before
    public void configure() {
        cr = RentaTia.create(app, HOST, EDGE_PORT, KEY, "user-1");
        cr.optIn();
        RentaTiaService.configure(cr, new RentaTiaService.Config(android.R.drawable.stat_sys_upload));
    }

    @After
    public void close() {
        cr.close();
    }

    private boolean bootStartsService() {
        // Draining first means an earlier start cannot be mistaken for one caused by this
        // broadcast.
        while (shadowApp.getNextStartedService() != null) { /* drain */ }
        new CrBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowApp.getNextStartedService();
        return started != null && RentaTiaService.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void serviceSharesWithNotificationAndBootRestartsIt() throws Exception {
        RentaTiaService.start(app);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(RentaTiaService.class.getName(), started.getComponent().getClassName());

        ServiceController<RentaTiaService> service = Robolectric.buildService(RentaTiaService.class, started);
        // create then startCommand runs the service as the system would, with flags 0 and start id
        // 1.
        service.create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Cash Raven", n.extras.getString(Notification.EXTRA_TITLE));
        await("SHARING", () -> cr.status() == CrStatus.SHARING);

        cr.setStartOnBoot(app, true);
        assertTrue(cr.startOnBoot(app));
        assertTrue(bootStartsService());

        // Destroying the service stops the SDK, and the next boot then starts nothing.
        service.destroy();
        assertFalse(cr.isRunning());
        assertFalse("sharing was off", bootStartsService());
    }

    @Test
    public void bootDoesNothingWhenStartOnBootIsOff() {
        // Marking sharing as on leaves the start-on-boot setting as the only reason for no start.
        CrBootReceiver.noteSharing(app, true);
        cr.setStartOnBoot(app, false);
        assertFalse(cr.startOnBoot(app));
        assertFalse(bootStartsService());
        // Another broadcast is no boot.
        cr.setStartOnBoot(app, true);
        // Clears any start recorded so far, so the check below sees only what the locked-boot
        // broadcast causes.
        shadowApp.getNextStartedService();
        new CrBootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowApp.getNextStartedService());
    }
}
