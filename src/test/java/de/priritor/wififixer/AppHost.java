package de.priritor.wififixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of the start, as Android would do it: the store's billing service answers the
 * bind to the store, MonitorService is created and its binder handed to every bindService for it,
 * and activities start from their intents. Wi-Fi comes from Robolectric's Wi-Fi manager.
 */
final class AppHost {
    static final String SSID = "home";
    static final String BSSID_CONNECTED = "02:00:00:00:00:01";
    static final String BSSID_STRONGER = "02:00:00:00:00:02";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE));
    final InAppBillingServiceStandIn billing;
    final ServiceController<MonitorService> serviceController;
    final MonitorService service;

    AppHost() {
        Map<String, String> prices = new HashMap<>();
        prices.put(MonitorService.SKU_LIFETIME_1, "1,99 €");
        prices.put(MonitorService.SKU_LIFETIME_2, "4,99 €");
        billing = new InAppBillingServiceStandIn(app, prices);
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);

        serviceController = Robolectric.buildService(MonitorService.class).create();
        service = serviceController.get();
        Intent intent = new Intent(app, MonitorService.class);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MonitorService.class), binder);
    }

    ActivityController<MainActivity> startMain() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main;
    }

    /** Connects to SSID at the given level, with a stronger AP of it and one of another SSID around. */
    void connect(int rssi, int strongerRssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(SSID);
        shadow.setBSSID(BSSID_CONNECTED);
        shadow.setRssi(rssi);
        wifi.setConnectionInfo(info);
        wifi.setScanResults(Arrays.asList(
                scanResult(SSID, BSSID_CONNECTED, rssi, 2412),
                scanResult(SSID, BSSID_STRONGER, strongerRssi, 2437),
                scanResult("neighbour", "02:00:00:00:00:03", -40, 2462)));
    }

    static ScanResult scanResult(String ssid, String bssid, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK]", level, frequency);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
