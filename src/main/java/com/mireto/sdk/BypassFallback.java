/*
 * Fallback action that switches SDK acceleration off, passing false for both setAccelerationState
 * arguments.
 */
package com.mireto.sdk;

import java.io.Serializable;

public final class BypassFallback implements Serializable, Runnable {
    public static final String LOG_TAG = AlertFallback.class.getSimpleName();

    public final void run() {
        CFMobileSdk.getInstance().setAccelerationState(false, false);
    }
}
