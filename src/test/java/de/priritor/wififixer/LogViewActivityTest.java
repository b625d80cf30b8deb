/*
 * Drives LogViewActivity under Robolectric. The list shows existing log records with level, info
 * and timestamp cells coloured by level, and it grows when a record is logged while the screen is
 * open. The share item sends the buffer through a chooser. Autoscroll toggles its icon and stored
 * flag. In landscape the timestamp fits on one line.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.idle;
import static de.priritor.wififixer.AppHost.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogViewActivityTest {

    /**
     * Asks the adapter for the row at a position with no view to recycle and returns one of its
     * cells. This works even though the ListView has not laid out its children.
     */
    private static TextView cell(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(id);
    }

    /**
     * setup runs the activity to its resumed, visible state; idling the main looper then runs
     * whatever the activity posted during startup.
     */
    private static LogViewActivity open() {
        LogViewActivity logView = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        idle();
        return logView;
    }

    @Test
    public void logScreenListsRecordsLiveAndShares() {
        AppHost.resetStatics();
        Log.i("hello");
        Log.e("broken");
        LogViewActivity logView = open();
        ListView list = logView.findViewById(R.id.logListView);
        assertEquals(2, list.getCount());
        assertEquals("I", cell(list, 0, R.id.logItem_Level).getText().toString());
        assertEquals("hello", cell(list, 0, R.id.logItem_Info).getText().toString());
        // The info cell of an info record is black, while the level cell of the error record uses
        // rgb(192, 128, 0), so colours are chosen per level and per cell.
        assertEquals(Color.rgb(0, 0, 0), cell(list, 0, R.id.logItem_Info).getCurrentTextColor());
        assertEquals(Color.rgb(192, 128, 0), cell(list, 1, R.id.logItem_Level).getCurrentTextColor());
        // In portrait, date and time are separated by a line break; the landscape test expects
        // none.
        assertTrue(cell(list, 0, R.id.logItem_Timestamp).getText().toString().contains("\n"));

        // A record logged while the screen is open shows up only after idling, so new records
        // reach the adapter through the main looper.
        Log.w("live");
        idle();
        assertEquals(3, list.getCount());

        // Share starts a chooser that wraps a text intent. The text begins with a "Model: " header
        // and then holds each record as its level letter and info on its own line, including the
        // record added live.
        shadowOf(logView).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(logView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Model: "));
        assertTrue(text.contains(" I hello\n") && text.contains(" E broken\n") && text.contains(" W live\n"));
    }

    @Test
    public void autoscrollTogglesIconAndIsStored() {
        AppHost.resetStatics();
        LogViewActivity logView = open();
        // Autoscroll starts off with the plain icon. The first click stores LOG_AUTOSCROLL true
        // and switches to the highlighted icon; the second click stores false. Each getBoolean
        // default is the opposite of the expected value, so a missing key fails the check.
        assertEquals(R.drawable.ic_action_autoscroll, shadowOf(logView.mMenuItemAutoScroll.getIcon()).getCreatedFromResId());

        shadowOf(logView).clickMenuItem(R.id.action_autoscroll);
        assertTrue(prefs().getBoolean(PREFIX + "LOG_AUTOSCROLL", false));
        assertEquals(R.drawable.ic_action_autoscroll_highlighted,
                shadowOf(logView.mMenuItemAutoScroll.getIcon()).getCreatedFromResId());

        shadowOf(logView).clickMenuItem(R.id.action_autoscroll);
        assertFalse(prefs().getBoolean(PREFIX + "LOG_AUTOSCROLL", true));
    }

    @Test
    public void landscapeShowsDateAndTimeOnOneLine() {
        AppHost.resetStatics();
        Log.i("hello");
        // The landscape qualifier is set before the activity is built, so it inflates with
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        LogViewActivity logView = open();
        ListView list = logView.findViewById(R.id.logListView);
        assertFalse(cell(list, 0, R.id.logItem_Timestamp).getText().toString().contains("\n"));
    }
}
