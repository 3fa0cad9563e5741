/* Stand-in for the Tapjoy SDK (not served here): connect() succeeds through its listener on the main
   Looper. Analytics calls (events, action completions, user properties, consent, push tokens) are kept in
   memory in RECORDED and written to android.util.Log. No network. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Tapjoy {

    private static final String TAG = "TapjoyStub";
    private static final String VERSION = "12.0.0-stub";

    /** Everything the app has reported, in order, one line each. */
    public static final List<String> RECORDED = new ArrayList<String>();

    private static volatile boolean connected;
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    private Tapjoy() {
    }

    static void record(String line) {
        synchronized (RECORDED) {
            RECORDED.add(line);
        }
        Log.d(TAG, line);
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags,
                               final TJConnectListener listener) {
        record("connect " + sdkKey);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (listener != null) listener.onConnectSuccess();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.d(TAG, "setDebugEnabled " + enabled);
    }

    public static void setUserID(String userId) {
        record("setUserID " + userId);
    }

    public static void setUserLevel(int userLevel) {
        record("setUserLevel " + userLevel);
    }

    public static void setUserCohortVariable(int index, String value) {
        record("setUserCohortVariable " + index + " " + value);
    }

    public static void setUserConsent(String value) {
        record("setUserConsent " + value);
    }

    public static void setDeviceToken(String deviceToken) {
        record("setDeviceToken " + deviceToken);
    }

    public static void setGcmSender(String senderId) {
        record("setGcmSender " + senderId);
    }

    public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
        record("setReceiveRemoteNotification " + data);
    }

    public static void actionComplete(String actionId) {
        record("actionComplete " + actionId);
    }

    public static void trackEvent(String category, String name, long value) {
        record("trackEvent " + category + " " + name + " " + value);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        record("trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2, long value) {
        record("trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2 + " " + value);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
