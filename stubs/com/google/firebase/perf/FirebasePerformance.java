/* Stand-in for Firebase Performance Monitoring (not served here): it only keeps the collection switch the
 * app sets and logs it; no traces are collected or sent. */
package com.google.firebase.perf;

import android.util.Log;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private volatile boolean collectionEnabled = true;

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebasePerformance", "performance collection " + (enabled ? "enabled" : "disabled"));
    }
}
