/*
 * Checks that a completed boot starts the monitor service only when the stored on-switch is set,
 * and that destroying the service while it is switched on starts it again. Both tests read the
 * service intents that the Robolectric application has recorded as started.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.idle;
import static de.priritor.wififixer.AppHost.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverOnBootCompleteTest {

    /**
     * True if any started intent matches an explicit MonitorService intent by filterEquals, which
     * compares action, data, type, component and categories but ignores extras.
     */
    private static boolean monitorStarted(Application app) {
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(new Intent(app, MonitorService.class)::filterEquals);
    }

    @Test
    public void bootStartsMonitorOnlyWhenStoredSwitchIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.resetStatics();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(monitorStarted(app));

        // Resets Config's cached singleton again, so the second boot reads the IS_ON value written
        // next instead of state left over from the first broadcast.
        AppHost.resetStatics();
        prefs().edit().putBoolean(PREFIX + "IS_ON", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(monitorStarted(app));
    }

    @Test
    public void destroyedServiceIsRestartedWhileOn() {
        AppHost host = new AppHost();
        host.service.setOnOff(true);
        host.serviceController.destroy();
        idle();
        assertTrue(monitorStarted(host.app));
    }
}
