/* Stand-in for HMS Analytics' instance (not served here): events, the user id and user profile values are
 * kept in memory (a static list) and written to android.util.Log; nothing is sent. */
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HiAnalyticsInstance {
    /** Everything logged so far, one line per call. */
    public static final List<String> recorded = new ArrayList<>();

    HiAnalyticsInstance() {
    }

    public void onEvent(String eventId, Bundle params) {
        record("event " + eventId + " " + (params == null ? "{}" : params.toString()));
    }

    public void setUserId(String id) {
        record("userId " + id);
    }

    public void setUserProfile(String name, String value) {
        record("userProfile " + name + "=" + value);
    }

    private static void record(String line) {
        synchronized (recorded) {
            recorded.add(line);
        }
        Log.i("HiAnalytics", line);
    }
}
