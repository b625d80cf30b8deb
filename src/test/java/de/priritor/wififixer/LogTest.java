/*
 * Checks the static Log buffer. It drops its oldest records beyond MAX_SIZE. A listener registered
 * with replay gets earlier records once, then new ones while registered, and nothing after it
 * unregisters.
 */
package de.priritor.wififixer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void bufferKeepsTheLastThousandRecords() {
        AppHost.resetStatics();
        // Writes MAX_SIZE + 1 records numbered 0 to MAX_SIZE. Only the first must be dropped, so
        // the file's first line ends in 1 and its last in 1000.
        for (int i = 0; i <= Log.MAX_SIZE; i++) {
            Log.d(String.valueOf(i));
        }
        String[] lines = Log.getBufferAsFile().split("\n");
        assertEquals(Log.MAX_SIZE, lines.length);
        assertTrue(lines[0].endsWith(" D 1"));
        assertTrue(lines[Log.MAX_SIZE - 1].endsWith(" D 1000"));
    }

    @Test
    public void listenersGetReplayOnceAndNothingAfterUnregistering() {
        AppHost.resetStatics();
        Log.v("old");
        List<String> got = new ArrayList<>();
        Log.InterestedParty party = r -> got.add(Log.levelNames[r.level] + r.info);

        Log.registerInterest(party, true);
        // Registering the same party a second time must add nothing: the expected list holds "old"
        // once and "new" once.
        Log.registerInterest(party, true);
        Log.wtf("new");
        Log.unregisterInterest(party);
        Log.i("gone");
        // Each entry is the level name followed by the info, so "V" and "!" are the names for
        // verbose and wtf.
        assertEquals(List.of("Vold", "!new"), got);
    }
}
