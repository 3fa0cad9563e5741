/* Stand-in for Google Analytics v3's EasyTracker (not served here): activity start/stop hits are kept in
 * memory (a static list) and written to android.util.Log; nothing is sent. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    /** Every hit recorded so far, one line per call. */
    public static final List<String> recorded = new ArrayList<>();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        record("activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        record("activityStop " + activity.getClass().getName());
    }

    private static void record(String line) {
        synchronized (recorded) {
            recorded.add(line);
        }
        Log.i("EasyTracker", line);
    }
}
