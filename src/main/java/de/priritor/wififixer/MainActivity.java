/*
 * Main screen of the app. It binds to and starts MonitorService, and once connected it wires an
 * on/off switch, a reassociation counter and a spectrum view to the service's config. It also
 * registers as an InterestedParty, so the service pushes stats and Wi-Fi scan data, which are
 * handed to the UI thread before views are touched. onStart asks for location permission and
 * battery-optimization exemption and binds again; onStop unregisters and unbinds. The menu opens
 * about, language, purchase, settings and log screens. Choosing a language stores the locale,
 * stops the service and recreates the activity. The latest Wi-Fi info and scan results survive
 * recreation through the saved instance state.
 */
package de.priritor.wififixer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements MonitorService.InterestedParty
{
    /**
     * Set when the binding connects and cleared on disconnect and in onStop. Code that can run
     * later copies it to a local or null-checks it first.
     */
    public  MonitorService  mMonitorService;
    private final ServiceConnection mMonitorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only because the binder comes from the in-process MonitorService. UI
            // setup waits until here because every widget reads the service's config.
            mMonitorService = ((MonitorService.MonitorServiceBinder)service).getService();
            setUpUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Without a service the screen has nothing to show, so the activity closes.
            mMonitorService = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    /**
     * Null until onCreateOptionsMenu runs, which is why onResume checks it.
     */
    MenuItem        mMenuItemLog;
    /**
     * Latest data pushed by the service, kept so onSaveInstanceState can store it.
     */
    WifiInfo        mLastWifiInfo;
    ArrayList<ScanResult> mLastScanResults;
    /**
     * Created lazily on first use by updateReassociationCounter and then reused for this activity
     * instance.
     */
    NumberFormat    formatWithSeparator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = Config.get(this);
        // The chosen locale is applied before setContentView so the layout inflates with the
        // selected language's strings.
        config.setLocale(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = new Intent(this, MonitorService.class);
        // BIND_AUTO_CREATE creates the service if needed. The extra startService keeps it running
        // after onStop unbinds.
        bindService(intent, mMonitorServiceConnection, BIND_ABOVE_CLIENT|BIND_AUTO_CREATE);
        startService(intent);
    }

    /**
     * Returns at once below API 23 or when coarse location is already granted. Otherwise it
     * explains the need in a dialog and requests the permissions only after OK is tapped.
     */
    void ensureWeHavePermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        int hasPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasPermission == PackageManager.PERMISSION_GRANTED)
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both coarse and fine location are requested even though only coarse is
                        // checked above. 74565 is the request code passed through to the result
                        // callback.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Only on API 23 and later, and only when the app is not yet exempt from battery optimization,
     * does a dialog offer to open the system settings. Cancel does nothing.
     */
    void ensureWeAreOnTheBatteryOptimizationWhitelist()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        PowerManager powerManager = getSystemService(PowerManager.class);
        String packageName = getPackageName();
        if (powerManager.isIgnoringBatteryOptimizations(packageName))
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.battery_optimization_title)
                .setMessage(R.string.battery_optimization_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the system list of battery-optimization settings rather than a
                        // per-app request. A device without that screen throws
                        // ActivityNotFoundException, which is swallowed so the tap simply has no
                        // effect.
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anf) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These checks run on every start, so the dialogs come back each time until the permission
        // or exemption is in place.
        ensureWeHavePermission();
        ensureWeAreOnTheBatteryOptimizationWhitelist();
        Intent intent = new Intent(this, MonitorService.class);
        // Binding here pairs with the unbind in onStop, so each visible period has exactly one
        // binding of its own.
        bindService(intent, mMonitorServiceConnection, BIND_ABOVE_CLIENT|BIND_AUTO_CREATE);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Config config = Config.get(this);
        // Once purchased, the purchase item moves to the overflow menu instead of the action bar.
        if (config.purchased)
            menu.findItem(R.id.action_purchase).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        mMenuItemLog = menu.findItem(R.id.action_log);
        if (mMenuItemLog != null)
            mMenuItemLog.setVisible(config.logEnabled);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads logEnabled because it can change in settings while this screen is hidden. The
        // item is null before the menu exists.
        if (mMenuItemLog != null) {
            Config config = Config.get(this);
            mMenuItemLog.setVisible(config.logEnabled);
        }
    }

    void setUpUI()
    {
        // Local copy so the listener below keeps a reference to the service even after onStop
        // clears the field.
        final MonitorService ms = mMonitorService;
        if (ms == null)
        {
            MainActivity.this.finish();
            return;
        }
        Switch s = findViewById(R.id.switchOnOff);
        // The state is set before the listener is attached, so the initial value does not run the
        // trial check.
        s.setChecked(ms.mConfig.isOn);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean onOff) {
                Config config = Config.get(MainActivity.this);
                if (!config.purchased) {
                    long now = System.currentTimeMillis();
                    // Trial limit of 31 days: 31*24*60*60*1000 = 2,678,400,000 ms, which exceeds
                    // the int range, so the L suffixes keep the product in long. Once the trial
                    // has expired without a purchase, any toggle forces the switch off, persists
                    // that and opens the purchase screen, and setOnOff is never reached.
                    if (now-config.whenInstalled >= 31L*24L*60L*60L*1000L) {
                        buttonView.setChecked(false);
                        config.isOn = false;
                        config.writeSwitch(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                }
                ms.setOnOff(onOff);
            }
        });
        updateReassociationCounter();
        SpectrumView sv = findViewById(R.id.spectrumView);
        sv.setRSSIThreshold(ms.mConfig.minRssi);
        // After registering, the service calls statsHaveChanged and newWifiInfoAvailable. The
        // request for all scan results is withdrawn again in onStop.
        ms.registerInterest(this);
        ms.setWantAllScanResults(true);
        showInitialInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service is unregistered only if it is connected; the field is cleared so later
        // callbacks see no service. onStart binds again, so the binding is always released.
        if (mMonitorService != null) {
            mMonitorService.setWantAllScanResults(false);
            mMonitorService.unregisterInterest(this);
            mMonitorService = null;
        }
        unbindService(mMonitorServiceConnection);
    }

    private static final String KEY_WIFI_INFO = "WIFI_INFO";
    private static final String KEY_SCAN_RESULTS = "SCAN_RESULTS";

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Either value may be null if no data arrived yet. The restore path checks both.
        outState.putParcelable(KEY_WIFI_INFO, mLastWifiInfo);
        outState.putParcelableArrayList(KEY_SCAN_RESULTS, mLastScanResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mLastWifiInfo = savedInstanceState.getParcelable(KEY_WIFI_INFO);
        mLastScanResults = savedInstanceState.getParcelableArrayList(KEY_SCAN_RESULTS);
        // The spectrum is redrawn only when both values were saved. newWifiInfoAvailable posts the
        // work to the UI thread and stores the values again.
        if (mLastWifiInfo != null && mLastScanResults != null)
            newWifiInfoAvailable(mLastWifiInfo, mLastScanResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_about:
            about();
            return true;
        case R.id.action_language:
            language();
            return true;
        case R.id.action_purchase:
            startActivity(new Intent(this, PurchaseActivity.class));
            return true;
        case R.id.action_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        case R.id.action_log:
            startActivity(new Intent(this, LogViewActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void showInitialInfo()
    {
        final MonitorService ms = mMonitorService;
        if (ms == null)
            return;
        // The note appears on each connection until OK is tapped. Only then is the flag set and
        // persisted with writeFlags, so dismissing the dialog any other way shows it again next
        // time.
        if (ms.mConfig.initialInfoShown)
            return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.initial_note_title)
                .setMessage(R.string.initial_note)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ms.mConfig.initialInfoShown = true;
                        ms.mConfig.writeFlags(MainActivity.this);
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    void about()
    {
        // Shown in the about text if the package lookup fails.
        String versionName = "unknown";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.about_title)
                .setMessage(getString(R.string.about_text,versionName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    void language()
    {
        // Entry 0 is a placeholder, entry 1 is English and the rest are sorted; the items and
        // locales arrays below keep the same indices.
        final List<AvailableLanguage> availableLocales = getAvailableLocales();
        Config config = Config.get(this);
        // Reapplied after getAvailableLocales reset the activity's resources to the default
        // locale, so the getString calls below use the chosen language.
        config.setLocale(this);
        String languageTitle = getString(R.string.action_language);
        String systemDefault = getString(R.string.language_system_default);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(languageTitle);
        final String[] items = new String[availableLocales.size()];
        final String[] locales = new String[availableLocales.size()];
        for (int i=0; i<locales.length; i++) {
            AvailableLanguage language = availableLocales.get(i);
            items[i] = language.nameOfLanguageInLanguage;
            locales[i] = language.localeString;
        }
        // Only the label of the placeholder is replaced; its locale string stays as
        // getAvailableLocales built it.
        items[0] = systemDefault;
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The choice is stored only while the service is connected, but the restart below
                // happens in every case.
                if (mMonitorService != null) {
                    Config config = mMonitorService.mConfig;
                    if (config != null) {
                        config.locale = locales[item];
                        config.writeLocale(MainActivity.this);
                        config.setLocale(MainActivity.this);
                    }
                }
                MainActivity.this.restartActivityAndService();
            }
        });
        builder.show();
    }

    Locale getCurrentLocale()
    {
        Locale locale;
        // API 24 and later expose a list of locales, of which the first is used; older versions
        // have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = getResources().getConfiguration().getLocales();
            locale = localeList.get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        return locale;
    }

    void updateReassociationCounter()
    {
        // Uses the current locale's grouping, so 12345 reads "12,345" in English and "12.345" in
        // German.
        if (formatWithSeparator == null)
            formatWithSeparator = DecimalFormat.getInstance(getCurrentLocale());
        Config config = Config.get(this);
        final int counter = config.reassociationCounter;
        TextView tv = findViewById(R.id.reassociationCounter);
        if (tv != null)
            tv.setText(formatWithSeparator.format(counter));
    }

    @Override
    public void statsHaveChanged()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateReassociationCounter();
            }
        });
    }

    @Override
    public void purchasedItem(final String purchaseData, final String sku)
    {
        // nothing
    }

    @Override
    public void newWifiInfoAvailable(final WifiInfo wifiInfo,
                                     final ArrayList<ScanResult> scanResults)
    {
        // The values are stored even when the view is missing. invalidate redraws the spectrum and
        // requestLayout lets it re-measure for the new data.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLastWifiInfo = wifiInfo;
                mLastScanResults = scanResults;
                SpectrumView sv = findViewById(R.id.spectrumView);
                if (sv == null)
                    return;
                sv.setWifiInfo(wifiInfo);
                sv.setScanResults(scanResults);
                sv.invalidate();
                sv.requestLayout();
            }
        });
    }

    /**
     * Builds English resources as a baseline and reads thank_you from them. For each asset locale
     * it builds resources again and keeps the locale only if its thank_you differs. A locale that
     * falls back to the English text is skipped, and so is English itself, which is why it is
     * added explicitly later.
     */
    List<AvailableLanguage> getAvailableLocales()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        Locale currentLocale = configuration.locale;
        // setLocale exists from API 17; older versions set the field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(new Locale("en"));
        else
            configuration.locale = new Locale("en");
        Resources defaultRes = new Resources(getAssets(), displayMetrics, configuration);
        String thankYou = defaultRes.getString(R.string.thank_you);
        List<AvailableLanguage> availableLanguages = new ArrayList<>();

        // a locale counts as available only if it has its own translation
        for (String assetLocale: getResources().getAssets().getLocales()) {
            Locale locale = new Locale(assetLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                configuration.setLocale(locale);
            else
                configuration.locale = locale;
            Resources res = new Resources(getAssets(), displayMetrics, configuration);
            String translatedThankYou = res.getString(R.string.thank_you);
            if (!translatedThankYou.equals(thankYou))
                availableLanguages.add(new AvailableLanguage(assetLocale, getLanguageName(locale)));
        }
        // Puts the default locale back into the shared configuration and applies it to the
        // activity's resources after the loop switched locales.
        configuration.locale = currentLocale;
        Resources resources = getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Collections.sort(availableLanguages);
        // Both inserts go to index 0, so the placeholder ends up first and English second, ahead
        // of the sorted entries.
        availableLanguages.add(0, new AvailableLanguage("en", "English"));
        availableLanguages.add(0, new AvailableLanguage("",""));
        return availableLanguages;
    }


    /**
     * Builds the native name, the name in the default locale and the locale code; for "de" with an
     * English default this gives "Deutsch (German, de)".
     */
    String getLanguageName(Locale locale)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(locale.getDisplayName(locale)).append(" (").append(locale.getDisplayName()).append(", ").append(locale.toString()).append(")");
        return sb.toString();
    }

    /**
     * A choice in the language dialog. Entries sort by the lowercased native name, so case does
     * not affect the order.
     */
    private class AvailableLanguage implements Comparable<AvailableLanguage>
    {
        final String localeString;
        final String nameOfLanguageInLanguage;
        final String sortingName;
        AvailableLanguage(String localeString, String nameOfLanguageInLanguage)
        {
            this.localeString = localeString;
            this.nameOfLanguageInLanguage = nameOfLanguageInLanguage;
            this.sortingName = this.nameOfLanguageInLanguage.toLowerCase();
        }
        @NonNull
        public String toString() {
            return localeString + " (" + nameOfLanguageInLanguage + ")";
        }
        public int compareTo(@NonNull AvailableLanguage other)
        {
            return sortingName.compareTo(other.sortingName);
        }
    }

    /**
     * Stopping the service lets it start again with the new locale when the recreated activity's
     * onCreate binds and starts it. Before API 11 the restart is emulated by finishing and
     * relaunching the same intent with animations suppressed.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void restartActivityAndService()
    {
        // Stop MonitorService
        MonitorService ms = mMonitorService;
        if (ms != null)
            ms.exitService();
        // Restart this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }
}
