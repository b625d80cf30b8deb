package de.priritor.wififixer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenStarts() {
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();
        assertSame(host.service, main.mMonitorService);
        System.out.println("now " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
    }
}
