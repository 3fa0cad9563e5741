/* Stand-in for Fabric Crashlytics (not served here): logged exceptions are kept in memory (a static list)
 * and written to android.util.Log; nothing is uploaded. */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Crashlytics {
    /** Every exception logged so far. */
    public static final List<Throwable> loggedExceptions = new ArrayList<>();

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        synchronized (loggedExceptions) {
            loggedExceptions.add(throwable);
        }
        Log.w("Crashlytics", "logException", throwable);
    }
}
