/*
 * Tests MonitorService's reassociation choice, scan throttling, reaction to Wi-Fi state, trial and
 * nag timing, and purchase queries. Most tests drive the service through AppHost's Wi-Fi shadow
 * and broadcasts. Others call its methods directly and read package-visible fields, or private
 * fields by reflection. A scan the service runs is seen as one more recorded
 * SCAN_RESULTS_AVAILABLE_ACTION broadcast.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.BSSID_CONNECTED;
import static de.priritor.wififixer.AppHost.DAY;
import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.SSID;
import static de.priritor.wififixer.AppHost.await;
import static de.priritor.wififixer.AppHost.idle;
import static de.priritor.wififixer.AppHost.prefs;
import static de.priritor.wififixer.AppHost.scanResult;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    /**
     * Counts every recorded broadcast with the scan-results action, including broadcasts the test
     * sent itself, so callers compare against a count taken earlier and only the difference
     * matters.
     */
    private static int scans(AppHost host) {
        int scans = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                scans++;
            }
        }
        return scans;
    }

    @Test
    public void weakSignalReassociatesToStrongerAPAndCounts() {
        AppHost host = new AppHost();
        // Connected at -80 while another AP of the same SSID is at -60, 20 stronger. Clicking the
        // switch turns monitoring on.
        host.connect(-80, -60);
        MainActivity main = host.startMain().get();
        ((Switch) main.findViewById(R.id.switchOnOff)).performClick();

        // The broadcast makes the service compare the scan results. The one reassociation is
        // counted in the config, stored in preferences and shown on the main screen.
        host.broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertEquals(1, host.service.mConfig.reassociationCounter);
        assertEquals(1, prefs().getInt(PREFIX + "REASSOCIATION_COUNTER", 0));
        assertEquals("1", ((TextView) main.findViewById(R.id.reassociationCounter)).getText().toString());
    }

    @Test
    public void betterAPIsSameSSIDOtherBSSIDStrongerByMoreThanDelta() {
        AppHost host = new AppHost();
        MonitorService service = host.service;
        // Set on the config directly, without starting timers. logEnabled lets the service write
        // the log lines checked below.
        service.mConfig.isOn = true;
        service.mConfig.logEnabled = true;

        // stronger by exactly rssiDelta, or another SSID, or the connected BSSID itself: stay
        host.connect(-80, scanResult(SSID, "02:11:22:33:55:61", -75, 2437),
                scanResult("neighbour", "02:aa:bb:cc:dd:e1", -30, 2462),
                scanResult(SSID, BSSID_CONNECTED, -20, 2412));
        // Against -80, the same-SSID AP at -75 is only 5 better. The entries at -30 and -20 are
        // much stronger but are skipped for being another SSID or the connected BSSID itself.
        service.wifiScanResultsAvailable();
        assertEquals(0, service.mConfig.reassociationCounter);

        // good enough already, or switched off: stay
        host.connect(-70, -40);
        // At -70 the connection already meets the default minRssi of -70, so an AP at -40 does not
        // trigger a move; at -80 the same AP is ignored because isOn is false.
        service.wifiScanResultsAvailable();
        host.connect(-80, -40);
        service.mConfig.isOn = false;
        service.wifiScanResultsAvailable();
        assertEquals(0, service.mConfig.reassociationCounter);

        // the best of several
        service.mConfig.isOn = true;
        host.connect(-80, scanResult(SSID, "02:11:22:33:55:61", -70, 2437),
                scanResult(SSID, "02:11:22:33:55:71", -50, 5180),
                scanResult(SSID, "02:11:22:33:55:81", -60, 2462));
        // All three candidates beat -80 by more than 5. The -50 AP is picked, as the log line
        // shows, and one reassociation is counted, not three.
        service.wifiScanResultsAvailable();
        assertEquals(1, service.mConfig.reassociationCounter);
        assertTrue(Log.getBufferAsFile().contains("found better AP (rssi=-50)"));

        // an empty scan list is only reported
        host.connect(-80);
        // Passing only the RSSI gives connect no results, so the scan list is empty and the
        // counter stays at 1.
        service.wifiScanResultsAvailable();
        assertEquals(1, service.mConfig.reassociationCounter);
        assertTrue(Log.getBufferAsFile().contains("received empty AP list"));
    }

    @Test
    public void earlyScanRequestsDeferOneScanThatEndsItsTimer() throws InterruptedException {
        AppHost host = new AppHost();
        host.connect(-50, -60);
        MonitorService service = host.service;
        WifiManager wifiManager = host.app.getSystemService(WifiManager.class);
        int before = scans(host);
        long last = System.currentTimeMillis();
        // Marks a scan as requested just now, so the next request comes too early and has to be
        // deferred.
        service.mLastScanRequested = last;

        // startScan reports true even when it defers. The first early call creates mScanTimer; the
        // second reuses that same timer instead of adding another.
        assertTrue(service.startScan(wifiManager));
        Object scanTimer = ReflectionHelpers.getField(service, "mScanTimer");
        assertNotNull(scanTimer);
        assertTrue(service.startScan(wifiManager));
        assertSame(scanTimer, ReflectionHelpers.getField(service, "mScanTimer"));
        // Idling the main looper alone runs no scan and leaves mLastScanRequested unchanged: the
        // deferred scan waits for its timer.
        idle();
        assertEquals(before, scans(host));
        assertEquals(last, service.mLastScanRequested);

        // await sleeps and idles until the timer fires. Afterwards exactly one scan has run, the
        // timer field is cleared, and the request time has moved forward.
        await(() -> scans(host) > before);
        assertEquals(before + 1, scans(host));
        assertNull(ReflectionHelpers.getField(service, "mScanTimer"));
        assertTrue(service.mLastScanRequested > last);
    }

    @Test
    public void wifiOffOrNotAssociatedStopsChecksAndOnResumes() {
        AppHost host = new AppHost();
        host.connect(-50, -60);
        // setOnOff(true) starts the periodic checks, which the non-null mTimer shows.
        host.service.setOnOff(true);
        assertNotNull(host.timer());

        // A disabled Wi-Fi state stops the checks, and the enabled state broadcast starts them
        // again.
        host.wifi.setWifiState(WifiManager.WIFI_STATE_DISABLED);
        host.broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertNull(host.timer());
        host.wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        host.broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertNotNull(host.timer());

        // A null BSSID counts as not associated, so checkWifi stops the timer. After the BSSID
        // returns, a network-state broadcast restarts it.
        shadowOf(host.info).setBSSID(null);
        host.service.checkWifi();
        assertNull(host.timer());
        shadowOf(host.info).setBSSID(BSSID_CONNECTED);
        host.broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertNotNull(host.timer());
    }

    @Test
    public void expiredTrialSwitchesOffAtReassociationAndOpensPurchase() {
        prefs().edit().putLong(PREFIX + "WHEN_INSTALLED", System.currentTimeMillis() - 31 * DAY)
                .putBoolean(PREFIX + "IS_ON", true).commit();
        AppHost host = new AppHost();
        host.connect(-80, -60);
        // Starts the periodic checks by hand, so a timer exists for the assertion that the expired
        // trial stops it.
        host.service.startCheckingPeriodically();

        // The reassociation still happens and is counted. The expired trial then switches
        // monitoring off, stores IS_ON false, stops the timer and opens PurchaseActivity.
        host.broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertEquals(1, host.service.mConfig.reassociationCounter);
        assertFalse(prefs().getBoolean(PREFIX + "IS_ON", true));
        assertNull(host.timer());
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Places the install and last-nag times at the given distances before now, sets the purchase
     * state and calls nag. It returns whether nag started an activity; clearing first keeps
     * earlier starts out of the answer.
     */
    private static boolean nags(AppHost host, long installedAgo, long naggedAgo, boolean purchased) {
        long now = System.currentTimeMillis();
        Config config = host.service.mConfig;
        config.whenInstalled = now - installedAgo;
        config.whenNagged = now - naggedAgo;
        config.purchased = purchased;
        shadowOf(host.app).clearNextStartedActivities();
        host.service.nag();
        return shadowOf(host.app).getNextStartedActivity() != null;
    }

    @Test
    public void nagsOncePerDayThenTwiceAfterTwoWeeksButNeverWhenPurchased() {
        AppHost host = new AppHost();
        long hour = DAY / 24;
        // Installed 5 days ago, a nag 23 hours after the last is refused and one after 24 hours is
        // shown, which resets whenNagged to now. At 13 days the 24-hour gap still holds. From 14
        // days, 12 hours are enough, so 11 hours is refused and 12 is shown. Once purchased, even
        // 40 days and 2 days without a nag bring no nag, and isOn is left as it was.
        assertFalse(nags(host, 5 * DAY, 23 * hour, false));
        assertTrue(nags(host, 5 * DAY, 24 * hour, false));
        assertTrue(System.currentTimeMillis() - host.service.mConfig.whenNagged < hour);
        assertFalse(nags(host, 13 * DAY, 23 * hour, false));
        assertFalse(nags(host, 14 * DAY, 11 * hour, false));
        assertTrue(nags(host, 14 * DAY, 12 * hour, false));
        host.service.mConfig.isOn = true;
        assertFalse(nags(host, 40 * DAY, 2 * DAY, true));
        assertTrue(host.service.mConfig.isOn);
    }

    @Test
    public void billingQueryStoresUnpurchasedAndDropsUnverifiedPurchases() throws InterruptedException {
        AppHost host = new AppHost();
        // The query run when the service connected to billing stores PURCHASED false, because the
        // billing service holds no purchase yet.
        await(() -> prefs().contains(PREFIX + "PURCHASED"));
        assertFalse(prefs().getBoolean(PREFIX + "PURCHASED", true));

        // Adds a purchase with a signature, clears preferences and queries again. Both purchase
        // flags are still stored false, so the unverified purchase is dropped.
        host.billing.addPurchase(MonitorService.SKU_LIFETIME_2,
                "{\"productId\":\"lifetime_2\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
        prefs().edit().clear().commit();
        host.service.queryPurchasedItems();
        await(() -> prefs().contains(PREFIX + "PURCHASED"));
        assertFalse(prefs().getBoolean(PREFIX + "PURCHASED", true));
        assertFalse(prefs().getBoolean(PREFIX + "PURCHASED_PREMIUM", true));
    }

    @Test
    public void licenceKeyFailsItsChecksumSoNoSignatureVerifies() {
        MonitorService service = new AppHost().service;
        // The checksum computed over licensePublicKey differs from sha256Sum, so
        // getLicensePublicKey returns null and verifySignature rejects this signature.
        assertNotEquals(service.sha256Sum, service.getChecksum(service.licensePublicKey));
        assertNull(service.getLicensePublicKey());
        assertFalse(service.verifySignature("{}", "c2lnbmF0dXJl"));
    }

    @Test
    public void purchaseQueryFollowsPagesAndRetriesWhenListsAreMissing() throws Exception {
        AppHost host = new AppHost();
        await(() -> prefs().contains(PREFIX + "PURCHASED"));    // the query at connection is done
        ArrayList<String> asked = new ArrayList<>();
        // Replaces the billing binder with a stub whose getPurchases records each continuation
        // token. The first page (token null) points on to "page2". The item and data lists are
        // left out while locale is "broken", a value used only as a switch read inside the stub.
        host.service.mIAB = new IInAppBillingService.Stub() {
            @Override public Bundle getSkuDetails(int v, String p, String t, Bundle b) { return null; }
            @Override public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return null; }
            @Override public int consumePurchase(int v, String p, String t) { return 0; }
            @Override public Bundle getPurchases(int v, String p, String type, String token) {
                asked.add(token);
                Bundle page = new Bundle();
                if (token == null) {
                    page.putString("INAPP_CONTINUATION_TOKEN", "page2");
                }
                if (!"broken".equals(host.service.mConfig.locale)) {
                    page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("lifetime_1")));
                    page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{}")));
                }
                page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("c2lnbmF0dXJl")));
                return page;
            }
        };
        // _queryPurchasedItems follows the continuation token: two calls, with null and then
        // "page2", and it returns true. The unverified item leaves purchased false.
        assertTrue(host.service._queryPurchasedItems(null));
        assertEquals(Arrays.asList(null, "page2"), asked);
        assertFalse(host.service.mConfig.purchased);

        // With the lists missing, the background query sets queryForPurchasedItemsOnNextChance.
        // Switching on and then a Wi-Fi state broadcast make the service query again, which the
        // stub sees as a new call.
        host.service.mConfig.locale = "broken";
        host.service.queryPurchasedItems();
        await(() -> host.service.queryForPurchasedItemsOnNextChance);
        asked.clear();
        host.service.mConfig.isOn = true;
        host.broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        await(() -> !asked.isEmpty());
    }
}
