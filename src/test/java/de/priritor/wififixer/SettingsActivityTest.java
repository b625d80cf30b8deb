/*
 * Drives SettingsActivity under Robolectric with an AppHost that supplies a running
 * MonitorService. The first test moves the sliders, flips the logging switch and uses the reset
 * menu item, then checks the shown values, the preferences stored under PREFIX and whether the
 * service's timer object gets replaced. The second test blocks binding to the service and expects
 * reset to show defaults anyway.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.idle;
import static de.priritor.wififixer.AppHost.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    /**
     * Calls the registered listener directly with fromUser true, as a drag would;
     * SeekBarWatcherTest shows that the watcher ignores changes not flagged as the user's.
     */
    private static void slide(SettingsActivity settings, int seekBarId, int progress) {
        SeekBar seekBar = settings.findViewById(seekBarId);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void slidersApplyToServiceAndResetRestoresDefaults() {
        AppHost host = new AppHost();
        host.connect(-50, -60);
        host.service.setOnOff(true);
        // Kept so the test can check by identity that a slider change replaces the service's
        // timer.
        Object timer = host.timer();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsActivity settings = controller.get();
        assertEquals("5", text(settings, R.id.valueCheckInterval));

        slide(settings, R.id.seekBarCheckInterval, Integer.MAX_VALUE / 2);
        // Half of the logarithmic range gives the geometric mean of 1000 and 300000 ms, about
        // 17320.5, which is stored as 17320 and shown in seconds as 17.3.
        assertEquals(17320, prefs().getLong(PREFIX + "CHECK_INTERVAL", 0));
        assertEquals("17.3", text(settings, R.id.valueCheckInterval));
        Object slid = host.timer();
        assertNotNull(slid);
        assertNotSame(timer, slid);

        // Full progress on the minimum RSSI slider maps to -90, and zero progress on the delta
        // slider gives 1.
        slide(settings, R.id.seekBarMinimumRSSI, Integer.MAX_VALUE);
        assertEquals(-90, prefs().getInt(PREFIX + "MIN_RSSI", 0));
        assertEquals("-90", text(settings, R.id.valueMinimumRSSI));
        slide(settings, R.id.seekBarRSSIDelta, 0);
        assertEquals(1, prefs().getInt(PREFIX + "RSSI_DELTA", 0));
        assertEquals("1", text(settings, R.id.valueRSSIDelta));

        ((Switch) settings.findViewById(R.id.switchEnableLogging)).performClick();
        assertTrue(prefs().getBoolean(PREFIX + "LOG_ENABLED", false));

        // Reset is expected to restore the shown defaults of 5 seconds, -70 and 5, and to put in
        // yet another timer.
        shadowOf(settings).clickMenuItem(R.id.action_reset);
        assertEquals("5", text(settings, R.id.valueCheckInterval));
        assertEquals("-70", text(settings, R.id.valueMinimumRSSI));
        assertEquals("5", text(settings, R.id.valueRSSIDelta));
        assertNotNull(host.timer());
        assertNotSame(slid, host.timer());
        // The stored defaults are asserted only after the activity is paused and stopped.
        controller.pause().stop();
        assertEquals(5000, prefs().getLong(PREFIX + "CHECK_INTERVAL", 0));
        assertEquals(-70, prefs().getInt(PREFIX + "MIN_RSSI", 0));
        assertEquals(5, prefs().getInt(PREFIX + "RSSI_DELTA", 0));
    }

    @Test
    public void resetBeforeTheServiceConnectsShowsDefaults() {
        AppHost.resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        // MonitorService is made unbindable, so the activity gets no service and reset must work
        // from the defaults alone.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MonitorService.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();

        shadowOf(settings).clickMenuItem(R.id.action_reset);
        assertEquals("5", text(settings, R.id.valueCheckInterval));
        assertEquals("-70", text(settings, R.id.valueMinimumRSSI));
    }
}
