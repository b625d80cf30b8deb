/*
 * Wraps Android logging so that each call writes to logcat under one tag and also appends a
 * timestamped Record to an in-memory buffer capped at MAX_SIZE, dropping the oldest. Registered
 * listeners are held through weak references, pruned once collected, and told of each new record;
 * a newly registered listener can ask for the buffered history to be replayed. The buffer and the
 * listener list use separate locks. The whole buffer can be exported as text.
 */
package de.priritor.wififixer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class Log {
    private static final String TAG = "WifiFixer";

    /**
     * Called on whatever thread logged the record, or on the registering thread during replay; for
     * live records the listener-list lock is held during the call.
     */
    interface InterestedParty {
        void newLogRecord(final Record r);
    }

    static class Record {
        final int level;
        final long timestamp;
        final String info;

        Record(int level, String info) {
            this(level, System.currentTimeMillis(), info);
        }

        @SuppressWarnings("WeakerAccess")
        Record(int level, long timestamp, String info) {
            this.level = level;
            this.timestamp = timestamp;
            this.info = info;
        }

        public String toString() {
            return timestamp + " " + levelNames[level] + " " + info;
        }
    }

    /**
     * Indexed by the android.util.Log level constants, from VERBOSE = 2 to ASSERT = 7; indexes 0
     * and 1 have no constant and print "?".
     */
    static final String[] levelNames = {"?", "?", "V", "D", "I", "W", "E", "!"};

    /**
     * Weak references keep a discarded listener from being held in memory; each pass over the list
     * removes entries whose referent is gone.
     */
    private final static List<WeakReference<InterestedParty>> ips;
    static final int MAX_SIZE = 1000;
    private final static List<Record> scroll;

    static {
        ips = new ArrayList<>();
        scroll = new ArrayList<>();
    }

    static void v(String s) {
        android.util.Log.v(TAG, s);
        feedToBuffer(android.util.Log.VERBOSE, s);
    }

    static void d(String s) {
        android.util.Log.d(TAG, s);
        feedToBuffer(android.util.Log.DEBUG, s);
    }

    static void i(String s) {
        android.util.Log.i(TAG, s);
        feedToBuffer(android.util.Log.INFO, s);
    }

    static void w(String s) {
        android.util.Log.w(TAG, s);
        feedToBuffer(android.util.Log.WARN, s);
    }

    static void e(String s) {
        android.util.Log.e(TAG, s);
        feedToBuffer(android.util.Log.ERROR, s);
    }

    static void wtf(String s) {
        android.util.Log.wtf(TAG, s);
        feedToBuffer(android.util.Log.ASSERT, s);
    }

    /**
     * Listeners are compared by identity, and a second call for the same one returns early, so the
     * history is not replayed twice. Replay works on a copy taken under the buffer lock and
     * delivers it with no lock held.
     */
    static void registerInterest(InterestedParty ip, boolean replay) {
        synchronized(ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while(it.hasNext()) {
                InterestedParty ipt = it.next().get();
                if(ipt == null) {
                    it.remove();
                    continue;
                }

                if(ipt == ip) {
                    // Already there.
                    return;
                }
            }

            // Add if not there.
            ips.add(new WeakReference<>(ip));
        }

        if(replay) {
            // Replay the buffered records into the new party.
            // Notify clients without holding locks.
            List<Record> localScroll;
            synchronized(scroll) {
                localScroll = new ArrayList<>(scroll);
            }
            Iterator<Record> it = localScroll.iterator();
            while(it.hasNext()) {
                Record r = it.next();
                ip.newLogRecord(r);
            }
        }
    }

    static void unregisterInterest(InterestedParty ip) {
        synchronized(ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while(it.hasNext()) {
                InterestedParty ipt = it.next().get();
                if(ipt == null) {
                    it.remove();
                    continue;
                }

                if(ipt == ip) {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * When the buffer already holds 1000 records the oldest is removed first, so the size never
     * exceeds MAX_SIZE. Listeners are called while the list lock is held.
     */
    private static void feedToBuffer(Record r) {
        // Add to buffer.
        synchronized(scroll) {
            if(scroll.size() >= MAX_SIZE) {
                scroll.remove(0);
            }

            scroll.add(r);
        }

        // Notify interested parties.
        // This happens after the scroll was updated and outside the scroll lock section.
        synchronized(ips) {
            Iterator<WeakReference<InterestedParty>> it = ips.iterator();
            while(it.hasNext()) {
                InterestedParty ipt = it.next().get();
                if(ipt == null) {
                    it.remove();
                    continue;
                }

                ipt.newLogRecord(r);
            }
        }
    }

    private static void feedToBuffer(int level, String info) {
        feedToBuffer(level, System.currentTimeMillis(), info);
    }

    // Feed to buffer from a retroactive source.
    private static void feedToBuffer(int level, long timestamp, String info) {
        feedToBuffer(new Record(level, timestamp, info));
    }

    /**
     * One line per record, oldest first; the buffer lock is held for the whole walk so loggers
     * wait until it finishes.
     */
    static String getBufferAsFile() {
        StringBuilder sb = new StringBuilder();
        synchronized(scroll) {
            Iterator<Record> it = scroll.iterator();
            while(it.hasNext()) {
                Record r = it.next();
                sb.append(r.toString());
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
