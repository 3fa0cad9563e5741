/* Stand-in for Google Play services ads (not served here): initialisation only records the app id it
   is given; nothing is contacted. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static boolean initialized;
    static String applicationId;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
        initialized = true;
    }
}
