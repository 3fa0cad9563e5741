package com.pelsalia.kaavefali.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

/**
 * Which mobile services the device has: Google Play services (GMS) or Huawei Mobile Services (HMS).
 */
public class ServiceUtils {

    public static boolean isGmsAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isHmsAvailable(Context context) {
        // HMS answers 0 (success) when its services are present.
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
    }
}
