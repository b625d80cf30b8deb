package de.priritor.wififixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start, as Android would do it: the store's billing service (the stand-in) answers the bind
 * to the store, MonitorService is created and its binder handed to every bindService for it, and
 * activities start from their intents. Wi-Fi comes from Robolectric's Wi-Fi manager.
 */
final class AppHost {
    static final String PREFIX = "de.priritor.wififixer.";
    static final String SSID = "home";
    static final String BSSID_CONNECTED = "02:11:22:33:44:51";
    static final String BSSID_STRONGER = "02:11:22:33:55:61";
    static final long DAY = 24 * 60 * 60 * 1000L;

    private static AppHost current;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE));
    final InAppBillingServiceStandIn billing;
    final ServiceController<MonitorService> serviceController;
    final MonitorService service;
    WifiInfo info;

    AppHost() {
        resetStatics();
        current = this;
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
        idle();
    }

    ActivityController<MainActivity> startMain() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main;
    }

    /** Stops the timers of the last host, so that none posts into the next test. */
    static void tearDown() {
        if (current != null) {
            current.service.stopCheckingPeriodically();
            current = null;
        }
    }

    /** Config and Log keep static state, which lives on across tests in one sandbox. */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(Config.class, "singleton", null);
        ReflectionHelpers.<List<?>>getStaticField(Log.class, "scroll").clear();
        ReflectionHelpers.<List<?>>getStaticField(Log.class, "ips").clear();
    }

    /** The preferences that the app stores its settings in. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFIX + "SHARED_PREFERENCES", 0);
    }

    /** Connects to SSID with a second AP of it and one of another SSID around. */
    void connect(int rssi, int otherRssi) {
        connect(rssi, scanResult(SSID, BSSID_CONNECTED, rssi, 2412),
                scanResult(SSID, BSSID_STRONGER, otherRssi, 2437),
                scanResult("neighbour", "02:aa:bb:cc:dd:e1", -40, 2462));
    }

    void connect(int rssi, ScanResult... results) {
        info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID_CONNECTED);
        shadowOf(info).setRssi(rssi);
        wifi.setConnectionInfo(info);
        wifi.setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    static ScanResult scanResult(String ssid, String bssid, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK]", level, frequency);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    Object timer() {
        return ReflectionHelpers.getField(service, "mTimer");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads and timers run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
