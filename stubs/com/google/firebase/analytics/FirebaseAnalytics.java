/* Stand-in for Firebase Analytics (not served here): events, the user id and user properties the app
 * sends are kept in memory (a static list) and written to android.util.Log; nothing leaves the device. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /** Everything logged so far, one line per call. */
    public static final List<String> recorded = new ArrayList<>();

    /** Event names the app uses. */
    public static class Event {
        public static final String LOGIN = "login";
    }

    /** Parameter names the app uses. */
    public static class Param {
        public static final String METHOD = "method";
        public static final String SUCCESS = "success";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        record("event " + name + " " + (params == null ? "{}" : params.toString()));
    }

    public void setUserId(String id) {
        record("userId " + id);
    }

    public void setUserProperty(String name, String value) {
        record("userProperty " + name + "=" + value);
    }

    private static void record(String line) {
        synchronized (recorded) {
            recorded.add(line);
        }
        Log.i(TAG, line);
    }
}
