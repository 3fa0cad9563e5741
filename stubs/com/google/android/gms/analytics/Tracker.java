/* Stand-in for play-services-analytics' Tracker (not served here), the type of KaaveFaliApplication's
 * tracker that CheckIn uses: the screen name and sent hits are kept in memory (a static list) and written
 * to android.util.Log; nothing is sent. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent so far, with the screen name current at the time. */
    public static final List<String> recorded = new ArrayList<>();
    private volatile String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        String line = "screen " + screenName + " hit " + hit;
        synchronized (recorded) {
            recorded.add(line);
        }
        Log.i("Tracker", line);
    }
}
