package com.mireto.sdk;

import android.content.Context;

/**
 * Process-wide holder of the application context handed to CFMobileSdk.initialize.
 */
public final class ContextHolder {
    public static Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }
}
