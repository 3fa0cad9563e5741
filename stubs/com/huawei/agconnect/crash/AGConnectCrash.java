/* Stand-in for AppGallery Connect Crash (not served here): log lines, custom keys and the user id are kept
 * in memory (a static list) and written to android.util.Log; nothing is uploaded. */
package com.huawei.agconnect.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AGConnectCrash {
    private static final AGConnectCrash INSTANCE = new AGConnectCrash();

    /** Everything reported so far, one line per call. */
    public static final List<String> recorded = new ArrayList<>();

    private AGConnectCrash() {
    }

    public static AGConnectCrash getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        record("log " + message);
    }

    public void setCustomKey(String key, String value) {
        record("key " + key + "=" + value);
    }

    public void setUserId(String id) {
        record("userId " + id);
    }

    private static void record(String line) {
        synchronized (recorded) {
            recorded.add(line);
        }
        Log.i("AGConnectCrash", line);
    }
}
