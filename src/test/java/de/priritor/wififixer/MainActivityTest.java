/*
 * Exercises MainActivity against a live MonitorService from AppHost. The screen binds to and
 * starts the service, shows the stored switch, counter and RSSI threshold, asks for permissions
 * and a battery-optimization exemption, and keeps showing the first-use note until it is
 * confirmed. Other tests cover switching monitoring, the expired-trial path, scan data kept across
 * recreation, menu items driven by the service's config, the about dialog and the language choice.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.DAY;
import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.idle;
import static de.priritor.wififixer.AppHost.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // Stops the service's periodic checks, so a timer from this test cannot post into the next
        // test in the same sandbox.
        AppHost.tearDown();
    }

    /** The shown dialogs whose message is the given string. */
    static List<AlertDialog> dialogs(int messageId) {
        // Matches dialogs on their message text, compared with the string resolved in each
        // dialog's own context, and skips dialogs that have no message view.
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(d.getContext().getString(messageId))) {
                found.add((AlertDialog) d);
            }
        }
        return found;
    }

    @Test
    public void mainScreenShowsStoredStateAndAsksUntilNoteConfirmed() {
        // Written before AppHost is created, so the service finds IS_ON and a counter of 12345
        // when it loads its config.
        prefs().edit().putBoolean(PREFIX + "IS_ON", true).putInt(PREFIX + "REASSOCIATION_COUNTER", 12345).commit();
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();

        // The activity holds the very service instance, which shows its bind got the binder
        // AppHost registered for the MonitorService intent.
        assertSame(host.service, main.mMonitorService);
        assertTrue(shadowOf(host.app).getAllStartedServices().stream()
                .anyMatch(new Intent(main, MonitorService.class)::filterEquals));
        assertTrue(((Switch) main.findViewById(R.id.switchOnOff)).isChecked());
        // The counter 12345 is shown with a grouping separator, as "12,345", under the test's
        // default locale.
        assertEquals("12,345", ((TextView) main.findViewById(R.id.reassociationCounter)).getText().toString());
        // -70 is the default minRssi, the same value ConfigTest expects after restoreDefaults.
        assertEquals(-70, ((SpectrumView) main.findViewById(R.id.spectrumView)).mRSSIThreshold);
        assertFalse(dialogs(R.string.permission_text).isEmpty());
        assertFalse(dialogs(R.string.battery_optimization_text).isEmpty());

        List<AlertDialog> notes = dialogs(R.string.initial_note);
        assertFalse(notes.isEmpty());
        // Showing the note does not set the flag; only the positive button stores
        // INITIAL_INFO_SHOWN.
        assertFalse(prefs().getBoolean(PREFIX + "INITIAL_INFO_SHOWN", false));
        notes.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean(PREFIX + "INITIAL_INFO_SHOWN", false));
    }

    @Test
    public void switchTurnsMonitoringOnAndOff() {
        AppHost host = new AppHost();
        Switch onOff = host.startMain().get().findViewById(R.id.switchOnOff);

        // Each click flips the switch. On stores IS_ON true and creates the service's mTimer,
        // which host.timer() reads by reflection; off stores false and clears the timer.
        onOff.performClick();
        assertTrue(prefs().getBoolean(PREFIX + "IS_ON", false));
        assertNotNull(host.timer());

        onOff.performClick();
        assertFalse(prefs().getBoolean(PREFIX + "IS_ON", true));
        assertNull(host.timer());
    }

    @Test
    public void expiredTrialForcesSwitchOffAndOpensPurchase() {
        // The install time is set 31 days back, which the assertions below show the app treats as
        // an expired trial.
        prefs().edit().putLong(PREFIX + "WHEN_INSTALLED", System.currentTimeMillis() - 31 * DAY).commit();
        AppHost host = new AppHost();
        Switch onOff = host.startMain().get().findViewById(R.id.switchOnOff);
        // Forgets activities started during setup, so the next started activity is the one caused
        // by the click.
        shadowOf(host.app).clearNextStartedActivities();

        onOff.performClick();
        // The click is undone: the switch stays unchecked, IS_ON is stored false, no timer runs,
        // and PurchaseActivity is started.
        assertFalse(onOff.isChecked());
        assertFalse(prefs().getBoolean(PREFIX + "IS_ON", true));
        assertNull(host.timer());
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void spectrumKeepsLastScanAcrossRecreation() {
        AppHost host = new AppHost();
        // Connected at -50, with a second AP of the same SSID at -60 and a neighbour's AP, which
        // gives three scan results.
        host.connect(-50, -60);
        ActivityController<MainActivity> controller = host.startMain();
        SpectrumView before = controller.get().findViewById(R.id.spectrumView);
        assertEquals(3, before.mScanResults.size());

        // recreate destroys and rebuilds the activity; the new SpectrumView still holds three
        // results and the connected BSSID, so the spectrum survives the recreation.
        controller.recreate();
        SpectrumView after = controller.get().findViewById(R.id.spectrumView);
        assertEquals(3, after.mScanResults.size());
        assertEquals(AppHost.BSSID_CONNECTED, after.mWifiInfo.getBSSID());
    }

    @Test
    public void menuShowsLogOnlyWhileLoggingAndMovesPurchaseOnceBought() {
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();
        assertFalse(main.mMenuItemLog.isVisible());
        assertTrue(((MenuItemImpl) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_purchase)).requestsActionButton());

        // Changes the service's config directly, then rebuilds the menu. With logging on, the log
        // item becomes visible; once purchased, the purchase item no longer asks to be an action
        // button.
        host.service.mConfig.logEnabled = true;
        host.service.mConfig.purchased = true;
        main.invalidateOptionsMenu();
        idle();
        assertTrue(main.mMenuItemLog.isVisible());
        assertFalse(((MenuItemImpl) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_purchase)).requestsActionButton());
    }

    @Test
    public void aboutShowsVersionName() {
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog message pairs the app name with the version name the build reports.
        assertEquals("Wi-Fi Fixer, version 1.0", message.getText().toString());
    }

    @Test
    public void languageChoiceIsStoredAndRestartsScreenAndService() {
        AppHost host = new AppHost();
        ActivityController<MainActivity> controller = host.startMain();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The language dialog offers exactly two entries: the system default first and English
        // second.
        assertEquals(2, list.getCount());
        assertEquals("System default", list.getItemAtPosition(0));
        assertEquals("English", list.getItemAtPosition(1));

        // Picking English stores "en", makes the service stop itself and recreates the screen, so
        // the controller then holds a new MainActivity.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("en", prefs().getString(PREFIX + "LOCALE", null));
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertNotSame(main, controller.get());
    }
}
