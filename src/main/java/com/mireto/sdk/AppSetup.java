package com.mireto.sdk;

import android.content.Context;

/**
 * One-time setup that needs a Context, run by CFMobileSdk.initialize.
 */
public final class AppSetup {

    /**
     * Loads or creates the persisted device id that every metric payload carries.
     */
    public static void setup(Context context) {
        DeviceInfo.initDeviceId(context);
    }
}
