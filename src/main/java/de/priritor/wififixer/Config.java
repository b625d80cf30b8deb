/*
 * Holds the app's settings and bookkeeping values in one lazily created shared instance, backed by
 * a private SharedPreferences file. The first call to get builds an instance with defaults,
 * overlays whatever is already stored, and remembers the system locale of that moment. Callers
 * change the fields directly and then call the matching write method, which persists either every
 * field or just one group of keys through an asynchronous apply. setLocale pushes either the
 * forced language or the remembered system locale into the app's resources.
 */
package de.priritor.wififixer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

class Config {
    static final long NAG_EVERY                 = 24*60*60*1000;             // 24 hours.
    static final long NAG_EVERY_MORE_OFTEN      = 12*60*60*1000;             // 12 hours.
    /**
     * 31 days is 2,678,400,000 ms, above the int maximum of about 2.1 billion, so the day-based
     * spans carry the L suffix to be computed in long; 24 hours (86,400,000 ms) still fits in int.
     */
    static final long NAG_REFUSE_TO_RUN_AFTER   = 31*24*60*60*1000L;         // 31 days.
    static final long NAG_MORE_OFTEN_AFTER      = 14*24*60*60*1000L;         // 14 days.
    static final long MINIMUM_TIME_BETWEEN_SCANS= 2000;                      // Minimum time between scans.

    private static final int DEFAULT_CHECK_INTERVAL = 5000;
    private static final int DEFAULT_MIN_RSSI = -70;
    private static final int DEFAULT_RSSI_DELTA = 5;
    /**
     * 3 × 24 h = 259,200,000 ms.
     */
    private static final long NAG_AFTER = 3*NAG_EVERY;

    // Sharedpreferences
    private static final String SHARED_PREFERENCES_FILE = "de.priritor.wififixer.SHARED_PREFERENCES";
    /**
     * Every stored value lives under PREFIX plus a suffix in the one preferences file, and
     * whenNagged uses the REMINDED suffix; changing any key string makes the stored value
     * unreachable, so the load falls back to the default.
     */
    private String PREFIX = "de.priritor.wififixer.";
    private String B_WHEN_INSTALLED        = PREFIX + "WHEN_INSTALLED";
    private String B_IS_ON                 = PREFIX + "IS_ON";
    private String B_CHECK_INTERVAL        = PREFIX + "CHECK_INTERVAL";
    private String B_MIN_RSSI              = PREFIX + "MIN_RSSI";
    private String B_RSSI_DELTA            = PREFIX + "RSSI_DELTA";
    private String B_WHEN_NAGGED           = PREFIX + "REMINDED";
    private String B_REASSOCIATION_COUNTER = PREFIX + "REASSOCIATION_COUNTER";
    private String B_INITIAL_INFO_SHOWN    = PREFIX + "INITIAL_INFO_SHOWN";
    private String B_PURCHASED             = PREFIX + "PURCHASED";
    private String B_PURCHASED_PREMIUM     = PREFIX + "PURCHASED_PREMIUM";
    private String B_LOCALE                = PREFIX + "LOCALE";
    private String B_LOG_ENABLED           = PREFIX + "LOG_ENABLED";
    private String B_LOG_MINLEVEL          = PREFIX + "LOG_MINLEVEL";
    private String B_LOG_AUTOSCROLL        = PREFIX + "LOG_AUTOSCROLL";
    /**
     * Created on first get and reused for the rest of the process; later calls ignore their
     * context argument.
     */
    static private Config singleton;

    long whenInstalled;
    boolean isOn;
    long checkInterval;     // between tests
    int minRssi;
    int rssiDelta;
    long whenNagged;
    int reassociationCounter;
    boolean initialInfoShown;
    boolean purchased;
    boolean purchasedPremium;
    String locale;
    boolean logEnabled;
    private int logMinLevel;    // minimum level to log by default
    boolean logAutoScroll;      // whether to autoscroll the logview

    /**
     * Captured once in get; setLocale falls back to it when no language is forced.
     */
    private static Locale defaultLocale;

    /**
     * These defaults survive only for keys not yet stored, because loadFromSharedPreferences
     * passes each current field value as the fallback.
     */
    private Config() {
        // defaults
        whenInstalled = System.currentTimeMillis();
        isOn = false;
        checkInterval = DEFAULT_CHECK_INTERVAL;
        minRssi = DEFAULT_MIN_RSSI;
        rssiDelta = DEFAULT_RSSI_DELTA;

        // With the constants this is now + 72 h − 24 h, i.e. 48 hours ahead; adding one NAG_EVERY
        // gives the 72-hour mark.
        whenNagged = System.currentTimeMillis() + NAG_AFTER - NAG_EVERY;   // the first nag becomes due NAG_AFTER from now
        reassociationCounter = 0;
        initialInfoShown = false;
        purchased = false;
        purchasedPremium = false;
        locale = null;  // use default
        logEnabled = false;
        // android.util.Log.INFO is level 4.
        logMinLevel = android.util.Log.INFO;
        logAutoScroll = false;
    }

    /**
     * Builds the instance in a fixed order: defaults, then stored values over them, then the
     * system locale read from the resources configuration.
     */
    static Config get(Context context) {

        if (singleton == null) {
            // Config isn't ready yet.

            singleton = Config.getDefaultConfig();
            singleton.loadFromSharedPreferences(context);

            // Remember default locale.
            Configuration config = context.getResources().getConfiguration();
            // From API 24 (N) the configuration holds a locale list and its first entry is used;
            // earlier versions expose a single locale field.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                defaultLocale = config.getLocales().get(0);
            } else {
                //noinspection deprecation
                defaultLocale = config.locale;
            }
        }

        return singleton;
    }

    private static Config getDefaultConfig() {
        return new Config();
    }

    /**
     * Resets only the three tuning values, in memory; call writeSettings to persist them. The
     * switch, counters, flags and purchase state are left unchanged.
     */
    void restoreDefaults() {
        checkInterval = DEFAULT_CHECK_INTERVAL;
        minRssi = DEFAULT_MIN_RSSI;
        rssiDelta = DEFAULT_RSSI_DELTA;
    }

    /**
     * Writes every field in one editor. Mode 0 is MODE_PRIVATE. apply commits to disk
     * asynchronously, so the in-memory fields are what the rest of the process reads.
     */
    void writeToSharedPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        // Logs and returns, leaving the stored values unchanged.
        if(prefs == null) {
            Log.e("no shared prefs");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(B_WHEN_INSTALLED,        whenInstalled);
        editor.putBoolean(B_IS_ON,              isOn);
        editor.putLong(B_CHECK_INTERVAL,        checkInterval);
        editor.putInt(B_MIN_RSSI,               minRssi);
        editor.putInt(B_RSSI_DELTA,             rssiDelta);
        editor.putLong(B_WHEN_NAGGED,           whenNagged);
        editor.putInt(B_REASSOCIATION_COUNTER,  reassociationCounter);
        editor.putBoolean(B_INITIAL_INFO_SHOWN, initialInfoShown);
        editor.putBoolean(B_PURCHASED,          purchased);
        editor.putBoolean(B_PURCHASED_PREMIUM,  purchasedPremium);
        editor.putString(B_LOCALE,              locale);
        editor.putInt(B_LOG_MINLEVEL,           logMinLevel);
        editor.putBoolean(B_LOG_ENABLED,        logEnabled);
        editor.putBoolean(B_LOG_AUTOSCROLL,     logAutoScroll);

        editor.apply();
    }

    /**
     * Each getter uses the field's current value as its default, so missing keys keep whatever the
     * constructor set.
     */
    void loadFromSharedPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if(prefs == null) {
            Log.e("no shared prefs");
            return;
        }

        whenInstalled =         prefs.getLong(B_WHEN_INSTALLED,     whenInstalled);
        isOn =                  prefs.getBoolean(B_IS_ON,           isOn);
        checkInterval =         prefs.getLong(B_CHECK_INTERVAL,     checkInterval);
        minRssi =               prefs.getInt(B_MIN_RSSI,            minRssi);
        rssiDelta =             prefs.getInt(B_RSSI_DELTA,          rssiDelta);
        whenNagged =            prefs.getLong(B_WHEN_NAGGED,        whenNagged);
        reassociationCounter =  prefs.getInt(B_REASSOCIATION_COUNTER, reassociationCounter);
        initialInfoShown =      prefs.getBoolean(B_INITIAL_INFO_SHOWN, initialInfoShown);
        purchased =             prefs.getBoolean(B_PURCHASED,       purchased);
        purchasedPremium =      prefs.getBoolean(B_PURCHASED_PREMIUM, purchasedPremium);
        // May come back null, which setLocale treats as "use the system locale".
        locale =                prefs.getString(B_LOCALE,           locale);
        logEnabled =            prefs.getBoolean(B_LOG_ENABLED,     logEnabled);
        logAutoScroll =         prefs.getBoolean(B_LOG_AUTOSCROLL,  logAutoScroll);
        logMinLevel =           prefs.getInt(B_LOG_MINLEVEL,        logMinLevel);
    }

    /**
     * Persists only the three tuning values, the same set restoreDefaults resets.
     */
    void writeSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if(prefs == null) {
            Log.e("no shared prefs");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(B_CHECK_INTERVAL, checkInterval);
        editor.putInt(B_MIN_RSSI, minRssi);
        editor.putInt(B_RSSI_DELTA, rssiDelta);

        editor.apply();
    }

    /**
     * Persists only isOn, the flag the boot receiver checks before starting the service.
     */
    void writeSwitch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if(prefs == null) {
            Log.e("no shared prefs");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(B_IS_ON, isOn);

        editor.apply();
    }

    /**
     * Persists only the reassociation counter.
     */
    void writeServiceData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if (prefs == null) {
            Log.e("no shared prefs");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(B_REASSOCIATION_COUNTER, reassociationCounter);
        editor.apply();
    }

    /**
     * Persists only the two purchase flags.
     */
    void writePurchaseData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if (prefs == null) {
            Log.e("no shared prefs");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(B_PURCHASED, purchased);
        editor.putBoolean(B_PURCHASED_PREMIUM, purchasedPremium);
        editor.apply();
    }

    /**
     * Persists only the initial-info flag.
     */
    void writeFlags(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if (prefs == null) {
            Log.e("no shared prefs");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(B_INITIAL_INFO_SHOWN, initialInfoShown);
        editor.apply();
    }

    /**
     * Persists only the forced language code; null is stored as is.
     */
    void writeLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if(prefs == null) {
            Log.e("no shared prefs");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(B_LOCALE, locale);
        editor.apply();
    }

    /**
     * Persists the three log view settings, including logMinLevel, which is read and written only
     * in this class.
     */
    void writeLogSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if(prefs == null) {
            Log.e("no shared prefs");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(B_LOG_ENABLED, logEnabled);
        editor.putInt(B_LOG_MINLEVEL, logMinLevel);
        editor.putBoolean(B_LOG_AUTOSCROLL, logAutoScroll);
        editor.apply();
    }

    /**
     * Null or empty picks the remembered system locale; otherwise the code is lowercased, so "DE"
     * becomes new Locale("de"). Because the only instance comes from get, defaultLocale is already
     * set when this runs. From API 17 the layout direction is set as well, so right-to-left
     * languages mirror the layout. updateConfiguration then applies the result to this context's
     * resources.
     */
    void setLocale(Context context) {

        Resources resource = context.getResources();
        Configuration config = resource.getConfiguration();
        Locale newLocale;

        if(locale == null || locale.equals("")) {
            // use default locale
            newLocale = defaultLocale;
        } else {
            // force a specific language
            newLocale = new Locale(locale.toLowerCase());
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
            config.setLayoutDirection(newLocale);
        } else {
            //noinspection deprecation
            config.locale = newLocale;
        }

        resource.updateConfiguration(config, resource.getDisplayMetrics());
    }
}
