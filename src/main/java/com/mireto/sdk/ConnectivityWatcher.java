package com.mireto.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by CFMobileSdk.initialize for android.net.conn.CONNECTIVITY_CHANGE when the device
 * was offline. On the first change that finds a connection it unregisters itself and starts the
 * init task that initialize skipped.
 */
public final class ConnectivityWatcher extends BroadcastReceiver {
    public final CFMobileSdk sdk;

    public ConnectivityWatcher(CFMobileSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!NetworkUtils.isConnected(sdk.context)) {
                return;
            }
            sdk.context.unregisterReceiver(this);
            sdk.connectivityWatcher = null;
            SdkLogger.logInfo("Initialization", "Connectivity detected. Starting CFMobile init task in background.");
            sdk.startInitTask(sdk.loadCachedConfig(), !sdk.preferNetwork);
        } catch (Exception e) {
            sdk.reportError(ConnectivityWatcher.class, e);
        }
    }
}
