/* Stand-in for the AdColony 4.x SDK (not served here): configure() keeps the app options and zones and
   answers true; requestInterstitial() fills every request on the main Looper; collectSignals() answers an
   empty signal string. Nothing is contacted. */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static AdColonyAppOptions appOptions;
    private static String appId;
    private static String[] zoneIds;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        appOptions = options;
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds;
        return true;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static void setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
    }

    public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId));
            }
        });
    }

    public static void collectSignals(final AdColonySignalsListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess("");
            }
        });
    }
}
