/*
 * Edits the check interval, minimum RSSI, RSSI delta and logging flag held in the shared Config.
 * Settings are loaded from shared preferences in onCreate() and written back on every onStop().
 * The seek-bar watchers are built only after MonitorService binds; each change then goes through
 * the service, or straight into Config plus writeSettings() if the service is gone. The reset menu
 * item restores defaults and re-syncs bars and labels.
 */
package de.priritor.wififixer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SettingsActivity
        extends
            AppCompatActivity
{
    /*
     * The monitor service, if we're bound to it;
     * else null.
     */
    public MonitorService mMonitorService;

    /*
     * Our settings (interval, sensitivity, etc.)
     */
    Config mConfig;

    /**
     * createWatchers() runs only from here, so the bars stay unwired until the service is bound.
     */
    private final ServiceConnection mMonitorServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            MonitorService.MonitorServiceBinder msb = (MonitorService.MonitorServiceBinder)binder;
            mMonitorService = msb.getService();
            createWatchers();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mMonitorService = null;
            // The screen closes when the service goes away rather than staying up with a null
            // service.
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    };

    /**
     * The interval is shown in seconds with at most one decimal, e.g. 17320 ms gives "17.3" and
     * 5000 ms gives "5".
     */
    final DecimalFormat formatOneDecimalDigit = new DecimalFormat("#.#");

    SeekBarWatcher mSBW_checkInterval;
    SeekBarWatcher mSBW_minRSSI;
    SeekBarWatcher mSBW_rssiDelta;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /*
         * Bind to the config object and restore values.
         */
        mConfig = Config.get(this);
        // Loaded before the layout so the labels and bars start from the stored values.
        mConfig.loadFromSharedPreferences(this);

        /*
         * Apply the configured locale.
         */
        mConfig.setLocale(this);

        setTitle(R.string.title_activity_settings);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent monitorServiceIntent = new Intent(this, MonitorService.class);
        // Binding delivers the service reference; startService() keeps the service alive after
        // this activity unbinds.
        bindService(monitorServiceIntent, mMonitorServiceConnection,
                BIND_ABOVE_CLIENT|BIND_AUTO_CREATE);
        startService(monitorServiceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override protected void onStop()
    {
        // Writing on every stop means values changed through the watchers are persisted even if
        // the activity is never resumed.
        super.onStop();

        /*
         * Persist the settings.
         */
        mConfig.writeToSharedPreferences(this);

        /*
         * Unbind from the service if bound to it, or if finishing before it connected or after
         * it disconnected.
         */
        if (mMonitorService != null || isFinishing())
        {
            try {
                unbindService(mMonitorServiceConnection);
            } catch (IllegalArgumentException e) {
                /*
                 * This can happen if the service has already
                 * been unbound.
                 */
            }

            // Reset so later watcher callbacks fall back to writing Config directly.
            mMonitorService = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_reset)
        {
            Config config = mConfig;
            // The current interval is saved before restoreDefaults() overwrites it.
            long checkInterval = config.checkInterval;
            if (config != null)
                config.restoreDefaults();
            // Without a bound service, Config simply keeps the defaults that restoreDefaults()
            // wrote.
            MonitorService monitorService = mMonitorService;
            if (monitorService != null) {
                // The service shares this config: put the old interval back so that it sees the change.
                long defaultCheckInterval = config.checkInterval;
                config.checkInterval = checkInterval;
                monitorService.setCheckInterval(defaultCheckInterval);
            }

            // setCurrent() only moves the bars. It does not call setValue() back, so the restored
            // values are not rewritten. Before the service connects there are no watchers yet.
            if (mSBW_checkInterval != null)
                mSBW_checkInterval.setCurrent();
            // The labels are refreshed unconditionally because they read mConfig, which already
            // holds the defaults.
            updateCheckIntervalDisplay();
            if (mSBW_minRSSI != null)
                mSBW_minRSSI.setCurrent();
            updateMinimumRSSIDisplay();
            if (mSBW_rssiDelta != null)
                mSBW_rssiDelta.setCurrent();
            updateRSSIDeltaDisplay();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void updateCheckIntervalDisplay()
    {
        TextView checkIntervalTV = findViewById(R.id.valueCheckInterval);
        checkIntervalTV.setText(formatOneDecimalDigit.format(mConfig.checkInterval/1000.0));
    }

    void updateMinimumRSSIDisplay()
    {
        TextView minimumRSSI_TV = findViewById(R.id.valueMinimumRSSI);
        minimumRSSI_TV.setText(String.valueOf(mConfig.minRssi));
    }

    void updateRSSIDeltaDisplay()
    {
        TextView rssiDeltaTV = findViewById(R.id.valueRSSIDelta);
        rssiDeltaTV.setText(String.valueOf(mConfig.rssiDelta));
    }

    /**
     * Each label is filled before its watcher is built, and each watcher's constructor moves its
     * bar to the current value via getValue().
     */
    void createWatchers()
    {
        updateCheckIntervalDisplay();

        /*
         * Check interval on a logarithmic scale from 1000 ms to 300000 ms.
         */
        mSBW_checkInterval = new SeekBarWatcher(findViewById(R.id.seekBarCheckInterval),
                1000.0, 300000.0, true,
                new SeekBarWatcher.Interface()
        {
            @Override public double getValue()
            {
                return mConfig.checkInterval;
            }

            @Override public void setValue(double value)
            {
                // Truncated to whole milliseconds.
                long newInterval = (long)value;

                MonitorService monitorService = mMonitorService;
                if (monitorService != null)
                    monitorService.setCheckInterval(newInterval);
                else {
                    mConfig.checkInterval = newInterval;
                    mConfig.writeSettings(SettingsActivity.this);
                }

                updateCheckIntervalDisplay();
            }
        });

        updateMinimumRSSIDisplay();
        // The bar works on the positive magnitude of the negative RSSI: a minRssi of -70 gives
        // value 70, placed two thirds along the 30 to 90 range.
        mSBW_minRSSI = new SeekBarWatcher(findViewById(R.id.seekBarMinimumRSSI),
                30.0, 90.0, false,
                new SeekBarWatcher.Interface()
        {
            @Override public double getValue()
            {
                return -(double)mConfig.minRssi;
            }

            @Override public void setValue(double value)
            {
                // The value is truncated before negation, so 70.9 becomes 70 and is stored as -70.
                int newRssi = -(int)value;

                MonitorService monitorService = mMonitorService;
                if (monitorService != null)
                    monitorService.setMinimumRSSI(newRssi);
                else {
                    mConfig.minRssi = newRssi;
                    mConfig.writeSettings(SettingsActivity.this);
                }

                updateMinimumRSSIDisplay();
            }
        });

        updateRSSIDeltaDisplay();
        // Linear 1 to 20; with truncation in setValue() a delta of 20 is reached only at the very
        // end of the bar.
        mSBW_rssiDelta = new SeekBarWatcher(findViewById(R.id.seekBarRSSIDelta),
                1.0, 20.0, false,
                new SeekBarWatcher.Interface()
        {
            @Override public double getValue()
            {
                return mConfig.rssiDelta;
            }

            @Override public void setValue(double value)
            {
                // Truncation toward zero: 19.99 becomes 19.
                int newDelta = (int)value;

                MonitorService monitorService = mMonitorService;
                if (monitorService != null)
                    monitorService.setRSSIDelta(newDelta);
                else {
                    mConfig.rssiDelta = newDelta;
                    mConfig.writeSettings(SettingsActivity.this);
                }

                updateRSSIDeltaDisplay();
            }
        });

        /*
         * Checkbox / switch: initialize.
         */
        Switch enableLoggingCB = findViewById(R.id.switchEnableLogging);
        if (enableLoggingCB != null)
        {
            // The initial state is set before the listener is attached, so it triggers no write.
            enableLoggingCB.setChecked(mConfig.logEnabled);

            /*
             * Deal with check/uncheck of the switch/checkbox.
             */
            enableLoggingCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    // Writes only on a real change, keeping repeated callbacks with the same state
                    // from rewriting the log settings.
                    if (isChecked != mConfig.logEnabled)
                    {
                        mConfig.logEnabled = isChecked;
                        mConfig.writeLogSettings(SettingsActivity.this);
                    }
                }
            });
        }
    }
}
