/* Stand-in for the Facebook Audience Network SDK (not served here): initialisation only records that
   it happened; nothing is contacted. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
