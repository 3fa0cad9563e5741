/* Stand-in for Firebase Crashlytics (not served here): recorded exceptions, log lines, custom keys and
 * the user id are kept in memory (a static list) and written to android.util.Log; nothing is uploaded. */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** Everything reported so far, one line per call. */
    public static final List<String> recorded = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        record("exception " + throwable);
        Log.w(TAG, "non-fatal", throwable);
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
        Log.i(TAG, line);
    }
}
