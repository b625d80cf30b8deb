/*
 * Checks how Config maps its fields onto shared preferences. Each write method must store only its
 * own group of keys. Loading must keep a field's default when its key is missing. restoreDefaults
 * must change only the tunable fields, and only in memory.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.prefs;
import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Clears the preferences, runs one write method and returns the names of the stored keys with
     * PREFIX stripped, sorted by the TreeSet. Clearing first keeps keys from the previous write
     * out of the result.
     */
    private static Set<String> written(Consumer<Application> write) {
        prefs().edit().clear().commit();
        write.accept(RuntimeEnvironment.getApplication());
        Set<String> keys = new TreeSet<>();
        for (String key : prefs().getAll().keySet()) {
            keys.add(key.substring(PREFIX.length()));
        }
        return keys;
    }

    @Test
    public void eachWriteStoresOnlyItsGroup() {
        AppHost.resetStatics();
        Config config = Config.get(RuntimeEnvironment.getApplication());
        // Gives locale a value before the groups are written, including the LOCALE group.
        config.locale = "de";
        assertEquals(Set.of("IS_ON"), written(config::writeSwitch));
        assertEquals(Set.of("CHECK_INTERVAL", "MIN_RSSI", "RSSI_DELTA"), written(config::writeSettings));
        assertEquals(Set.of("REASSOCIATION_COUNTER"), written(config::writeServiceData));
        assertEquals(Set.of("PURCHASED", "PURCHASED_PREMIUM"), written(config::writePurchaseData));
        assertEquals(Set.of("INITIAL_INFO_SHOWN"), written(config::writeFlags));
        assertEquals(Set.of("LOCALE"), written(config::writeLocale));
        assertEquals(Set.of("LOG_ENABLED", "LOG_MINLEVEL", "LOG_AUTOSCROLL"), written(config::writeLogSettings));
        // The groups above hold 1+3+1+2+1+1+3 = 12 keys, so the full write stores two more keys
        // that none of these group writers touches.
        assertEquals(14, written(config::writeToSharedPreferences).size());
    }

    @Test
    public void loadKeepsFieldsWithoutStoredKeysAndResetTouchesOnlyTunables() {
        AppHost.resetStatics();
        // Only MIN_RSSI and IS_ON are stored, so loading must take -80 and true from them, while
        // checkInterval keeps its default of 5000.
        prefs().edit().putInt(PREFIX + "MIN_RSSI", -80).putBoolean(PREFIX + "IS_ON", true).commit();
        Config config = Config.get(RuntimeEnvironment.getApplication());
        assertEquals(-80, config.minRssi);
        assertEquals(5000, config.checkInterval);
        assertTrue(config.isOn);

        // minRssi goes back to -70 but isOn stays true, and the stored value remains -80, so
        // restoreDefaults does not write preferences by itself.
        config.restoreDefaults();
        assertEquals(-70, config.minRssi);
        assertTrue(config.isOn);
        assertEquals(-80, prefs().getInt(PREFIX + "MIN_RSSI", 0));
    }
}
