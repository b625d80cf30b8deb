/*
 * Checks that SeekBarWatcher turns progress from 0 to Integer.MAX_VALUE into a value between min
 * and max on a linear or logarithmic scale, reading and writing that value only through its
 * Interface, which the helper wires to the shared value field.
 */
package de.priritor.wififixer;

import static org.junit.Assert.*;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekBarWatcherTest {
    private double value;

    private SeekBarWatcher watcher(SeekBar seekBar, double min, double max, boolean logarithmic) {
        return new SeekBarWatcher(seekBar, min, max, logarithmic, new SeekBarWatcher.Interface() {
            @Override public double getValue() { return value; }
            @Override public void setValue(double v) { value = v; }
        });
    }

    @Test
    public void mapsPositionsLinearlyOrLogarithmically() {
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        value = 5;
        SeekBarWatcher linear = watcher(seekBar, 1, 20, false);
        // Construction is expected to place the bar from getValue: 5 in the range 1 to 20 is 4/19
        // of the span, so progress is 4/19 of Integer.MAX_VALUE, give or take one step.
        assertEquals(4.0 / 19 * Integer.MAX_VALUE, seekBar.getProgress(), 1);
        linear.onProgressChanged(seekBar, Integer.MAX_VALUE, true);
        assertEquals(20, value, 1e-9);
        linear.onProgressChanged(seekBar, 0, false);     // not the user's move: ignored
        assertEquals(20, value, 1e-9);

        SeekBarWatcher logarithmic = watcher(seekBar, 1000, 300000, true);
        logarithmic.onProgressChanged(seekBar, Integer.MAX_VALUE / 2, true);
        // Half the progress on the logarithmic scale gives the geometric mean of 1000 and 300000,
        // about 17320.5.
        assertEquals(Math.sqrt(1000.0 * 300000), value, 0.01);
        value = 300000;
        // setCurrent reads the maximum back through getValue, so the bar should move to full
        // progress.
        logarithmic.setCurrent();
        assertEquals(Integer.MAX_VALUE, seekBar.getProgress(), 1);
    }
}
