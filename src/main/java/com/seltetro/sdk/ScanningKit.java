package com.seltetro.sdk;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * One kind of scanning (geofences, beacons, ...) following the app's lifecycle. The lifecycle
 * methods do nothing unless a kit overrides them.
 */
public abstract class ScanningKit {

    public abstract void init(Context context, PreferencesManager preferencesManager, DataRepositories dataRepositories,
                              JobDispatcher jobDispatcher, ExecutorService executorService);

    public void onDeviceBooted(Context context) {
    }

    public void onAppDidEnterForeground(Context context, boolean hasDeviceBooted) {
    }

    public void onAppDidExitForeground(Context context, boolean isActiveSession) {
    }

    public void startScanning(Context context) {
    }

    public void stopScanning(Context context) {
    }
}
