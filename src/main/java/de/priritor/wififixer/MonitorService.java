package de.priritor.wififixer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService extends Service {
    private Timer mTimer;               // checks wifi periodically
    private Timer mScanTimer;           // delays scan requests that come in too quickly
    private Handler mHandler = new Handler();
    Config mConfig;
    volatile int bindings = 0;

    ServiceConnection mIABServiceConn = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName name) {
            mIAB = null;
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            mIAB = IInAppBillingService.Stub.asInterface(service);
            queryPurchasedItems();
        }
    };

    public MonitorService() {
    }

    private final IBinder mBinder = new MonitorServiceBinder();

    /**
     * Provides in-process access to the service.
     */
    class MonitorServiceBinder extends Binder {
        MonitorService getService() {
            return MonitorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (this) {
            bindings++;
        }
        return mBinder;
    }

    /**
     * Stops the service only when the last client leaves while the switch is off. Returning true
     * makes the system call onRebind, not onBind, when clients come back.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (this) {
            if (--bindings == 0) {
                if (mConfig.isOn == false) {
                    exitService();
                }
            }
            return true;    // we ask for subsequent onRebind() call
        }
    }

    @Override
    public void onRebind(Intent intent) {
        synchronized (this) {
            bindings++;
        }
    }

    /**
     * Stops the service.
     */
    void exitService() {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        mConfig = Config.get(this);

        if (mConfig.logEnabled) {
            Log.d("monitor service started");
        }

        // The purchase query starts from onServiceConnected once this bind completes.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.bindService(serviceIntent, mIABServiceConn, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        super.registerReceiver(mReceiver, filter);
        startCheckingPeriodically();
    }

    @Override
    public void onDestroy() {
        super.unregisterReceiver(mReceiver);

        if (mConfig.logEnabled) {
            Log.d("monitor service stopped");
        }

        stopCheckingPeriodically();

        // Released whether or not the billing service ever connected.
        unbindService(mIABServiceConn);

        mConfig.writeToSharedPreferences(this);
        // Sent only while the switch is still on, so switching off deliberately never triggers it.
        if (mConfig.isOn) {
            sendBroadcast(new Intent("de.priritor.wififixer.RESTART_SERVICE"));
        }
    }

    /**
     * Timer threads are background threads. Posting to mHandler, which was created when the
     * service was constructed, runs checkWifi on that thread. That is the thread the broadcast
     * receiver runs on, so checks and scan-result handling never overlap.
     */
    private class CheckWifiTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkWifi();
                }
            });
        }
    }

    private class StartScanTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The deferred scan is done, so the next early request schedules again.
                    if (mScanTimer != null) {
                        mScanTimer.cancel();
                        mScanTimer = null;
                    }
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        mLastScanRequested = System.currentTimeMillis();
                        wifiManager.startScan();
                    }
                }
            });
        }
    }

    /**
     * Returns true only when it actually started a new timer. Callers use that to log the
     * transition to periodic checking.
     */
    synchronized boolean startCheckingPeriodically() {
        if (mConfig.isOn == false) {
            return false;
        }
        if (mTimer == null) {
            mTimer = new Timer();
            // once immediately, subsequently every checkInterval ms
            mTimer.schedule(new CheckWifiTimerTask(), 0, mConfig.checkInterval);
            return true;
        }
        return false;
    }

    /**
     * A cancelled Timer cannot be rescheduled, so both fields are nulled and later starts create
     * fresh timers.
     */
    synchronized void stopCheckingPeriodically() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mScanTimer != null) {
            mScanTimer.cancel();
            mScanTimer = null;
        }
    }

    /**
     * A running timer is restarted so the new interval applies at once, and the first check after
     * that runs immediately. A stopped timer stays stopped.
     */
    synchronized void setCheckInterval(long interval) {
        boolean settingsChanged =
                (mConfig.checkInterval != interval);
        if (settingsChanged == false) {
            return; // nothing'a do
        }
        mConfig.checkInterval = interval;
        mConfig.writeSettings(this);

        if (mTimer != null) {
            stopCheckingPeriodically();
            startCheckingPeriodically();
        }
    }

    /**
     * Change rssi values below which scan is performed.
     *
     * @param rssi values below this will cause scans of nearby APs
     */
    synchronized void setMinimumRSSI(int rssi) {
        boolean settingsChanged =
                (mConfig.minRssi != rssi);
        if (settingsChanged == false) {
            return; // nothing'a do
        }
        mConfig.minRssi = rssi;
        mConfig.writeSettings(this);
    }

    /**
     * Change difference between rssi of current AP and a foreign AP to consider
     * the foreign a better offer.
     *
     * @param delta margin in dBm
     */
    synchronized void setRSSIDelta(int delta) {
        boolean settingsChanged =
                (mConfig.rssiDelta != delta);
        if (settingsChanged == false) {
            return; // nothing'a do
        }
        mConfig.rssiDelta = delta;
        mConfig.writeSettings(this);
    }

    /**
     * Switches the periodic checks on or off.
     *
     * @param onOrOff whether the service should be active
     */
    synchronized void setOnOff(boolean onOrOff) {
        boolean settingsChanged =
                (mConfig.isOn != onOrOff);
        if (settingsChanged == false) {
            return; // nothing'a do
        }
        mConfig.isOn = onOrOff;
        mConfig.writeSwitch(this);

        if (onOrOff == true) {
            startCheckingPeriodically();
        } else {
            stopCheckingPeriodically();
        }
    }

    volatile int mWantAllScanResultsCounter = 0;

    /**
     * Counts callers instead of holding a flag. Each true must be matched by a false, and any
     * count above zero keeps scans flowing.
     */
    void setWantAllScanResults(boolean wantAll) {
        if (wantAll) {
            synchronized (this) {
                mWantAllScanResultsCounter++;
            }
            // we want to receive a list of all scan results right now
            startScan();
        } else {
            synchronized (this) {
                mWantAllScanResultsCounter--;
            }
        }
    }

    void wifiStateChanged() {
        if (mConfig.isOn == false) {
            return; // mode is disabled
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            // this should never happen
            if (mConfig.logEnabled) {
                Log.e("unable to access WifiManager");
            }
            return;
        }

        int wifiState = wifiManager.getWifiState();
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
                stopCheckingPeriodically();
                break;
            // Nothing to do yet; the ENABLED broadcast that follows starts the checks.
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                startCheckingPeriodically();
                // Evaluates the last scan results right away instead of waiting for the next scan.
                wifiScanResultsAvailable();
                if (queryForPurchasedItemsOnNextChance) {
                    queryPurchasedItems();
                }
                break;
        }
    }

    void checkWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            // this should never happen
            if (mConfig.logEnabled) {
                Log.e("unable to access WifiManager");
            }
            return;
        }

        if (wifiManager.isWifiEnabled() == false) {
            stopCheckingPeriodically();
            return;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() == null) {
            // we're not associated with any AP
            stopCheckingPeriodically();
            // periodic checks resume once we're associated again
            Log.i("not associated with any AP, stopping periodic checks");
            return;
        }

        int rssi = wifiInfo.getRssi();

        if (mConfig.logEnabled) {
            Log.d("rssi=" + rssi);
        }

        // Scans either because the signal is weak or because a listener wants a steady stream of
        // results.
        if (rssi < mConfig.minRssi || mWantAllScanResultsCounter > 0) {
            // rssi is too low for good connection, let's see if we can do better
            // Note: we might also be here after changing mWantAllScan...
            if (mConfig.logEnabled == true) {
                if (startScan(wifiManager) == false) {
                    Log.w("scan request was refused");
                } else {
                    if (rssi < mConfig.minRssi) {
                        Log.i("current AP " + wifiInfo.getBSSID() +
                                " for " + wifiInfo.getSSID() +
                                " weak (rssi=" + rssi + "), scanning");
                    } else {
                        Log.i("current AP " + wifiInfo.getBSSID() +
                                " for " + wifiInfo.getSSID() +
                                " (rssi=" + rssi + "), scanning");
                    }
                }
            } else {
                // scan without logging
                startScan(wifiManager);
            }
        }
    }

    /**
     * Handles new scan results in two parts. First it feeds listeners and requests the next scan.
     * Then, only while associated, switched on and below minRssi, it looks for a stronger AP of
     * the same SSID.
     */
    void wifiScanResultsAvailable() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            // this should never happen
            if (mConfig.logEnabled) {
                Log.e("unable to access WifiManager");
            }
            return;
        }
        WifiInfo wifi = wifiManager.getConnectionInfo();
        if (wifi == null) {
            if (mConfig.logEnabled) {
                Log.e("unable to access WifiInfo");
            }
            return;
        }
        List<ScanResult> results = null;
        if (mWantAllScanResultsCounter > 0) {
            try {
                results = wifiManager.getScanResults();
            } catch (SecurityException e) {
                Log.w("could not get scan results, no permission");
                return;
            }

            if (results.size() == 0) {
                Log.w("received empty AP list, have you granted location access?");
            }

            // notify listeners of each change
            notifyInterestedPartiesOfNewWifiInfo(wifi, new ArrayList<ScanResult>(results));

            if (mConfig.logEnabled) {
                Log.v("view attached, requesting another scan");
            }

            // request the next scan result list, we're interested in a steady stream
            if (startScan(wifiManager) == false) {
                Log.w("scan request was refused");
            }
        }

        String bssid = wifi.getBSSID();
        // A null or all-zero BSSID is treated as not associated.
        if (bssid == null ||
                "00:00:00:00:00:00".equals(bssid)) {
            // not associated
            return;
        }

        // we've covered the case where we're online but didn't have a timer running
        // presence of bssid probably means we've just associated with some AP
        if (startCheckingPeriodically() == true) {
            Log.i("now associated with an AP, starting periodic checks");
        }

        if (mConfig.isOn == false) {
            // service is switched off
            return;
        }

        if (wifi.getRssi() >= mConfig.minRssi) {
            // rssi is good enough, no need to perform further checks
            return;
        }

        // do it here so we don't have to query twice
        if (results == null) {
            try {
                results = wifiManager.getScanResults();
            } catch (SecurityException e) {
                Log.w("could not get scan results, no permission");
                return;
            }

            if (results.size() == 0) {
                Log.w("received empty AP list, have you granted location access?");
            }
        }

        ScanResult candidate = null;
        int ssidCounter = 0;
        int total = 0;
        // scan around and look for APs matching the current SSID.
        // remember one with better signal than the current bssid had
        try {
            // WifiInfo reports the SSID in quotes while ScanResult does not, so "\"home\"" is
            // compared as "home".
            String ssid = wifi.getSSID().replaceAll("\"", "");
            int rssi0 = wifi.getRssi();
            for (ScanResult r : results) {
                if (ssid.equals(r.SSID) == false) {
                    // AP of a different SSID
                    total++;
                    continue;
                }
                // got same ssid
                ssidCounter++;
                if (bssid.equals(r.BSSID)) {
                    continue;
                }
                // BSSID differs
                if (rssi0 < r.level - mConfig.rssiDelta) {
                    // new bssid has sigificantly better signal
                    // looks like candidate for reassociation
                    if (candidate == null ||
                            candidate.level < r.level) {
                        // ...and even better than other alternatives
                        candidate = r;
                    }
                }
            }
        } catch (NullPointerException e) {
            return;
        }
        if (candidate != null) {
            if (mConfig.logEnabled) {
                Log.i("found better AP (rssi=" + candidate.level + "), reassociating");
            }
            // this will preempt current bssid and connect us to a better bssid
            wifiManager.reassociate();
            mConfig.reassociationCounter++;
            notifyInterestedPartiesOfStatsChange();
            mConfig.writeServiceData(this);

            nag();
        } else {
            // no better signal found at different BSSID for same SSID
            if (mConfig.logEnabled) {
                Log.i("no better AP found (" + ssidCounter + "/" + total + "), sticking with what we have");
            }
        }
    }

    long mLastScanRequested = 0;

    boolean startScan() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return startScan(wifiManager);
        }
        return false;
    }

    /**
     * Throttles scans to at most one per 2000 ms. A request 500 ms after the last one schedules a
     * single deferred scan 1500 ms later. Until that scan has run, further early requests are
     * absorbed but still report true.
     */
    boolean startScan(WifiManager wifiManager) {
        long now = System.currentTimeMillis();
        long elapsed = now - mLastScanRequested;
        long delay = Config.MINIMUM_TIME_BETWEEN_SCANS;

        if (elapsed >= delay) {
            mLastScanRequested = now;
            return wifiManager.startScan();
        } else {
            if (mScanTimer == null) {
                mScanTimer = new Timer();
                long when = Math.max(1, delay - elapsed);
                mScanTimer.schedule(new StartScanTimerTask(), when);
            }
            // might have queued already, more than one request would be stupid to queue, too
            return true;
        }
    }

    /**
     * Called after we reassociated with a better AP.
     * While we're at it, check whether it is time to nag the user about it.
     */
    void nag() {
        if (mConfig.purchased) {
            // no nagging
            return;
        }

        // see if we have to nag them about it
        long now = System.currentTimeMillis();

        /*
         * Let's see if we have to turn off the service.
         * Condition: installation is at least 31 days ago and
         * they haven't bought anything in the meantime.
         */
        if (now - mConfig.whenInstalled >= 31L * 24L * 60 * 60 * 1000) {
            // Switches the service off and persists that. The later nag check still runs in the
            // same call.
            mConfig.isOn = false;
            mConfig.writeSwitch(this);

            // ensure no more timers are spawned
            stopCheckingPeriodically();

            startPurchaseActivity();
        }

        /*
         * See if we have to do another round of begging.
         * We'll get nasty after two weeks (14 full days) since we've been
         * installed and issue another nag twice per day.
         * For the first two weeks, we'll show one nag per full day (>= 24 hours).
         */
        long expectedPause;
        // After 14 days (1,209,600,000 ms) the minimum gap between nags drops from 24 h
        // (86,400,000 ms) to 12 h (43,200,000 ms).
        if (now - mConfig.whenInstalled >= 14L * 24L * 60L * 60 * 1000) {
            expectedPause = 12L * 60 * 60 * 1000;
        } else {
            expectedPause = 24L * 60 * 60 * 1000;
        }

        if (now - mConfig.whenNagged >= expectedPause) {
            // It is time.
            mConfig.whenNagged = now;
            startPurchaseActivity();
        }
    }

    void startPurchaseActivity() {
        Intent purchase = new Intent(this, PurchaseActivity.class);
        purchase.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(purchase);
    }

    interface InterestedParty {
        void statsHaveChanged();

        void newWifiInfoAvailable(
                WifiInfo newWifiInfo,
                ArrayList<ScanResult> scanResults);

        void purchasedItem(String data, String sku);
    }

    /**
     * Weak references keep the service from holding registered listeners alive. Cleared entries
     * are pruned during any pass over the list, and every callback runs while the list lock is
     * held.
     */
    final List<WeakReference<InterestedParty>> ips = new ArrayList<WeakReference<InterestedParty>>();

    /**
     * Registering the same object twice, compared by identity, leaves a single entry.
     */
    public void registerInterest(InterestedParty ip) {
        synchronized (ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while (it.hasNext()) {
                WeakReference<InterestedParty> r = it.next();
                InterestedParty p = r.get();
                if (p == null) {
                    // someone's null reference, remove it for them :/
                    it.remove();
                } else if (p == ip) {
                    return; // already registered
                }
            }
            ips.add(new WeakReference<InterestedParty>(ip));
        }
    }

    public void unregisterInterest(InterestedParty party) {
        synchronized (ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while (it.hasNext()) {
                WeakReference<InterestedParty> r = it.next();
                InterestedParty p = r.get();
                if (p == null) {
                    // someone's null reference, remove it for them :/
                    it.remove();
                } else if (p == party) {
                    it.remove();
                    return; // remove one party
                }
            }
        }
    }

    void notifyInterestedPartiesOfStatsChange() {
        synchronized (ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while (it.hasNext()) {
                WeakReference<InterestedParty> r = it.next();
                InterestedParty p = r.get();
                if (p == null) {
                    // someone's null reference, remove it for them :/
                    it.remove();
                    continue;
                }
                p.statsHaveChanged();
            }
        }
    }

    void notifyInterestedPartiesOfNewWifiInfo(
            WifiInfo newInfo,
            ArrayList<ScanResult> scanResults) {
        synchronized (ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while (it.hasNext()) {
                WeakReference<InterestedParty> r = it.next();
                InterestedParty p = r.get();
                if (p == null) {
                    // someone's null reference, remove it for them :/
                    it.remove();
                    continue;
                }
                p.newWifiInfoAvailable(newInfo, scanResults);
            }
        }
    }

    /**
     * Runs on the billing query thread, not the main thread, so listeners must hand UI work over
     * themselves.
     */
    void notifyInterestedPartiesOfPurchase(String data, String sku) {
        synchronized (ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while (it.hasNext()) {
                WeakReference<InterestedParty> r = it.next();
                InterestedParty p = r.get();
                if (p == null) {
                    // someone's null reference, remove it for them :/
                    it.remove();
                    continue;
                }
                p.purchasedItem(data, sku);
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                wifiStateChanged();
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                wifiScanResultsAvailable();
            }
        }
    };

    IInAppBillingService mIAB;
    volatile boolean queryForPurchasedItemsOnNextChance;

    /**
     * The billing binder call blocks, so it runs on its own thread. The retry flag is cleared
     * first and set again only if this attempt fails; a later WIFI_STATE_ENABLED then retries.
     */
    void queryPurchasedItems() {
        queryForPurchasedItemsOnNextChance = false;

        // query the billing service off the calling thread
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = _queryPurchasedItems(null);
                    if (success && mConfig.logEnabled) {
                        if (mConfig.purchased) {
                            Log.i("product is licensed");
                        } else {
                            Log.w("product is not licensed");
                        }
                    }
                } catch (RemoteException ignore) {
                    if (mConfig.logEnabled) {
                        Log.w("Unable to speak to in-app billing");
                    }
                }
                if (success == false) {
                    queryForPurchasedItemsOnNextChance = true;
                }
            }
        }.start();
    }

    static final String SKU_LIFETIME_1 = "lifetime_1";
    static final String SKU_LIFETIME_2 = "lifetime_2";

    /**
     * Queries owned in-app items with billing API version 3. Returns false when the service is
     * unbound, on a nonzero RESPONSE_CODE, or when the lists are missing or mismatched. Pages are
     * followed by recursion on the continuation token, so writePurchaseData runs once, after the
     * last page.
     */
    boolean _queryPurchasedItems(String continuationToken) throws RemoteException {
        // caller logs exceptions
        IInAppBillingService iab = mIAB;
        if (iab == null) {
            // might be unbound or pending bind while queryForPurchased is executed
            return false;
        }
        Bundle ownedItems = iab.getPurchases(3, getPackageName(), "inapp", continuationToken);

        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response != 0) {
            return false;
        }
        ArrayList<String> ownedSkus =
                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList =
                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList =
                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        String _continuationToken =
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

        if (ownedSkus != null &&
                purchaseDataList != null &&
                signatureList != null &&
                purchaseDataList.size() == signatureList.size()) {
            // The three lists are parallel: index i of each describes the same purchase.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                _processPurchase(purchaseData, signature, sku);
            }

            if (_continuationToken != null) {
                return _queryPurchasedItems(_continuationToken);
            }
        } else {
            if (mConfig.logEnabled) {
                Log.wtf("something's terribly wrong about the ownedItems data");
            }
            return false;
        }

        mConfig.writePurchaseData(this);

        return true;
    }

    /**
     * Drops purchases whose signature does not verify. A verified but unknown SKU changes no flag,
     * yet is still passed on to listeners.
     */
    void _processPurchase(String purchaseData, String signature, String sku) {
        // caller logs exceptions
        if (verifySignature(purchaseData, signature) == false) {
            if (mConfig.logEnabled) {
                Log.e("bad signature for SKU " + sku + ", data: " + purchaseData);
            }
            return;
        }
        switch (sku) {
            case SKU_LIFETIME_1:
                mConfig.purchased = true;
                break;
            case SKU_LIFETIME_2:
                // The second lifetime SKU implies the basic one as well.
                mConfig.purchased = true;
                mConfig.purchasedPremium = true;
                break;
        }

        notifyInterestedPartiesOfPurchase(purchaseData, sku);
    }

    /**
     * @param input text to hash
     * @return the hex SHA-256 hash of input, salted with the package name
     */
    String getChecksum(String input) {
        String algorithm = "SHA-256";
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(getPackageName().getBytes()); // salted with app id
            byte[] result = digest.digest(input.getBytes());
            StringBuilder hex = new StringBuilder(result.length * 2);
            for (byte b : result) {
                // Masking with 0xFF keeps negative bytes from turning into "ffffff.." strings.
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1) {
                    hex.append('0');
                }
                hex.append(s);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            if (mConfig.logEnabled) {
                Log.wtf("No such algorithm " + algorithm + "?!");
            }
        }
        return null;
    }

    PublicKey publicKey;

    /**
     * Base64 of an X.509 (SubjectPublicKeyInfo) RSA public key, decoded by getLicensePublicKey()
     * only after it matches sha256Sum.
     */
    final String licensePublicKey = "MIIBIjANBgkqhkiG9w0JLTJICNPWYR7LNEZMIgJKQMGJts5+88uZec0m+//cF2w+8dqnVddPQOmjXLAk+oi7aFeNI2jFkOhVAHwZKC0/zl5enMaYloOk5LdHIafHQLJTXPBRyGtV10DsowiJ6hCmWU8vQtfSI0gAjUNCBqizqaG+Mpd/BD0Di77acnRgkrRwYtwJvTtPvoRGsOg9u3jAX16IlGPmIrOg9Hn3JI4qDhHRaLeMY2ttiL8znP5fukbVG7gwM+AZXFH/2qIya4PxULLgoFFjs+vxMlCUFd06StKxSJHzFhXRYYp/Z3E4ro6CF10hN5VwSnwjUhSnW9iosWnj9wH9x93Yk7v6+ldX8KKkdg/QnriLK0456/sRUgU0kcQNLFLA";

    /**
     * Lowercase hex of getChecksum(licensePublicKey), so it depends on the package name as well as
     * the key text.
     */
    final String sha256Sum =
            "4ff3983f45a32909738b10bcb67d1f60035f8a861a9a97dc07e3fa7cac461515";

    /**
     * Decodes the base64 license key, after checking it against its checksum.
     */
    PublicKey getLicensePublicKey() {
        if (publicKey != null) {
            return publicKey;
        }

        if (getChecksum(licensePublicKey).equals(sha256Sum) == false) {
            return null;
        }

        byte[] base64Bytes = Base64.decode(licensePublicKey, Base64.DEFAULT);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(base64Bytes);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException e) {
            if (mConfig.logEnabled) {
                Log.wtf("no such algorithm RSA?!");
            }
        } catch (InvalidKeySpecException e) {
            if (mConfig.logEnabled) {
                Log.wtf("invalid key spec RSA?!");
            }
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * The data is hashed as its bytes in the platform default charset.
     */
    boolean verifySignature(String data, String signature) {
        byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        return verifySignature(data.getBytes(), signatureBytes);
    }

    /**
     * Returns true only when the signature verifies under the license key. Any failure, a null key
     * included, ends in false.
     */
    boolean verifySignature(byte[] data, byte[] signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            PublicKey key = getLicensePublicKey();
            if (key == null) {
                return false;
            }
            sig.initVerify(key);
            sig.update(data);
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            if (mConfig.logEnabled) {
                Log.wtf("no such algorithm SHA1withRSA?!");
            }
        } catch (InvalidKeyException e) {
            if (mConfig.logEnabled) {
                Log.wtf("invalid key exception?!");
            }
        } catch (SignatureException e) {
            if (mConfig.logEnabled) {
                Log.wtf("invalid signature?");
            }
            e.printStackTrace();
        }
        return false;
    }
}
