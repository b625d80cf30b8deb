/*
 * Shows the in-memory log as a colored list and lets the user toggle auto-scroll and share the
 * log. While started, the activity is registered as a Log listener with replay, so each buffered
 * record and every later one arrives through newLogRecord. Each record is posted to the UI thread,
 * appended to mRecords and shown through LogAdapter. The local list is cleared on each start and
 * trimmed to the same MAX_SIZE as the Log buffer, and the auto-scroll choice is kept in Config and
 * persisted on each toggle.
 */
package de.priritor.wififixer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class LogViewActivity extends AppCompatActivity implements Log.InterestedParty {

    /**
     * Indexed by the same level values as Log.levelNames; for example a WARN record (5) gets
     * rgb(192, 192, 0) and an ERROR record (6) gets rgb(192, 128, 0).
     */
    final int[] colors = {
            0, 0,
            Color.rgb(192, 192, 192),
            Color.rgb(128, 128, 128),
            Color.rgb(0, 0, 0),
            Color.rgb(192, 192, 0),
            Color.rgb(192, 128, 0),
            Color.rgb(192, 0, 0),
            Color.rgb(255, 0, 0),
    };

    /**
     * onCreate sets either the date and time pair or the combined format, and makeTime picks the
     * combined one when mDTf is set.
     */
    DateFormat mDf;
    DateFormat mTf;
    DateFormat mDTf;

    Timer mTimer;
    MenuItem mMenuItemAutoScroll;
    Locale mLocale;

    ArrayList<Log.Record> mRecords = new ArrayList<>();
    LogAdapter mLogAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The configured locale is applied before the title and layout load so their strings
        // resolve in that language; mLocale is then read back from the updated configuration for
        // date formatting.
        Config.get(this).setLocale(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            mLocale = getResources().getConfiguration().locale;
        }

        this.setTitle(R.string.title_activity_log_view);

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // split date and time when not in landscape mode
            mDf = DateFormat.getDateInstance(DateFormat.SHORT, mLocale);
            mTf = DateFormat.getTimeInstance(DateFormat.MEDIUM, mLocale);
        } else {
            // combine date and time in landscape mode
            mDTf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, mLocale);
        }

        setContentView(R.layout.activity_log_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.logListView);
        // The adapter exists only if the list view was found; newLogRecord checks for null before
        // refreshing.
        if (listView != null) {
            mLogAdapter = new LogAdapter(this, mRecords);
            listView.setAdapter(mLogAdapter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Replay resends the whole buffer, so clearing first keeps a restarted activity from
        // showing each record twice.
        mRecords.clear();
        Log.registerInterest(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering stops delivery right away instead of leaving it until the weak reference
        // is collected.
        Log.unregisterInterest(this);
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_log, menu);
        mMenuItemAutoScroll = menu.findItem(R.id.action_autoscroll);
        updateAutoScrollIcon();

        return true;
    }

    @UiThread
    void updateAutoScrollIcon() {
        // Relies on mMenuItemAutoScroll, which is assigned only in onCreateOptionsMenu.
        if (!Config.get(this).logAutoScroll) {
            mMenuItemAutoScroll.setIcon(R.drawable.ic_action_autoscroll);
        } else {
            mMenuItemAutoScroll.setIcon(R.drawable.ic_action_autoscroll_highlighted);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_autoscroll: {
                Config config = Config.get(this);
                // The flag is flipped in memory, the icon updated, the list jumps to the end when
                // turning on, and only the log settings are written.
                config.logAutoScroll = !config.logAutoScroll;
                updateAutoScrollIcon();
                if(config.logAutoScroll) {
                    scrollToBottom();
                }
                config.writeLogSettings(this);

                return true;
            }

            // Shares a device-info header followed by the full log buffer as plain text through a
            // chooser; the break falls through to the superclass result.
            case R.id.action_share: {
                String phoneInfo = this.getPhoneInfo();
                String logBuffer = Log.getBufferAsFile();
                String text = phoneInfo + "\n" + logBuffer;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WifiFixer Log");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_log_using)));

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @UiThread
    private String makeTime(long l) {
        Date d = new Date(l);
        if (mDTf != null) {
            return mDTf.format(d);
        } else {
            // split date and time
            return mDf.format(d) + "\n" + mTf.format(d);
        }
    }

    @Override
    @UiThread
    public synchronized void newLogRecord(final Log.Record r) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecords.add(r);

                while (mRecords.size() > Log.MAX_SIZE) {
                    mRecords.remove(0);
                }

                if (mLogAdapter != null) {
                    mLogAdapter.notifyDataSetChanged();
                    if (Config.get(LogViewActivity.this).logAutoScroll) {
                        scrollToBottom();
                    }
                }
            }
        });
    }

    /**
     * Selects the last row; the count comes from the adapter, which is backed by mRecords.
     */
    void scrollToBottom() {
        ListView lv = findViewById(R.id.logListView);
        lv.setSelection(mLogAdapter.getCount() - 1);
    }

    /**
     * Wraps mRecords itself, so notifyDataSetChanged after a change is enough to refresh the list;
     * resource 0 is passed because getView inflates each row.
     */
    private class LogAdapter extends ArrayAdapter<Log.Record> {

        public LogAdapter(Context context, ArrayList<Log.Record> records) {
            super(context, 0, records);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            final Log.Record record = getItem(position);

            final ViewHolder viewHolder; // view lookup cache stored in tag
            // Rows are inflated only when no recycled view exists, and their three text views are
            // cached in the tag to avoid repeated lookups.
            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row.
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_log, parent, false);

                viewHolder.level = convertView.findViewById(R.id.logItem_Level);
                viewHolder.time = convertView.findViewById(R.id.logItem_Timestamp);
                viewHolder.info = convertView.findViewById(R.id.logItem_Info);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The record level indexes both colors and Log.levelNames, and one color is applied to
            // all three fields of the row.
            int color = colors[record.level];

            viewHolder.level.setText(Log.levelNames[record.level]);
            viewHolder.level.setTextColor(color);
            viewHolder.time.setText(makeTime(record.timestamp));
            viewHolder.time.setTextColor(color);
            viewHolder.info.setText(record.info);
            viewHolder.info.setTextColor(color);

            return convertView;
        }

        private class ViewHolder {
            TextView level;
            TextView time;
            TextView info;
        }
    }

    /**
     * Header placed before the log text when sharing.
     */
    String getPhoneInfo() {
        return "Model: " + Build.MODEL + " (" + Build.PRODUCT + ")\n"
                + "Device: " + Build.DEVICE + "\n"
                + "Android version: " + Build.VERSION.RELEASE + " (API level " + Build.VERSION.SDK_INT + ")\n"
                + "OS version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")\n";
    }
}
