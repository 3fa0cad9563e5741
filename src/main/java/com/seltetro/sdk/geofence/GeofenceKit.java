/*
 * Passes app and device lifecycle callbacks on to the shared GeofenceScanner singleton. init must
 * run first so the scanner has its client, repositories and executor. After that, a device boot or
 * entering the foreground registers the stored geofences, and leaving the foreground during an
 * active session removes them. Each override calls the superclass before delegating.
 */
package com.seltetro.sdk.geofence;

import android.content.Context;

import com.seltetro.sdk.DataRepositories;
import com.seltetro.sdk.JobDispatcher;
import com.seltetro.sdk.PreferencesManager;
import com.seltetro.sdk.ScanningKit;
import com.seltetro.sdk.SeltetroLog;

import java.util.concurrent.ExecutorService;

public final class GeofenceKit extends ScanningKit {


    @Override
    public void init(Context context, PreferencesManager preferencesManager, DataRepositories dataRepositories, JobDispatcher jobDispatcher, ExecutorService executorService) {
        SeltetroLog.d("GeofenceKit", "init");
        GeofenceScanner.getInstance().initialize(context, preferencesManager, dataRepositories, executorService);
    }

    @Override
    public void onDeviceBooted(Context context) {
        super.onDeviceBooted(context);
        SeltetroLog.d("GeofenceKit", "onDeviceBooted");
        startScanning(context);
    }

    @Override
    public void onAppDidEnterForeground(Context context, boolean hasDeviceBooted) {
        super.onAppDidEnterForeground(context, hasDeviceBooted);
        SeltetroLog.d("GeofenceKit", "onAppDidEnterForeground");
        startScanning(context);
    }

    @Override
    public void onAppDidExitForeground(Context context, boolean isActiveSession) {
        super.onAppDidExitForeground(context, isActiveSession);
        SeltetroLog.d("GeofenceKit", "onAppDidExitForeground");
        // When the app goes to the background without an active session, the geofences stay
        // registered; they are removed only in the active-session case.
        if (isActiveSession) stopScanning(context);
    }

    @Override
    public void stopScanning(Context context) {
        super.stopScanning(context);
        SeltetroLog.d("GeofenceKit", "stopScanning");
        // Removal goes through the scanner's PendingIntent, so it affects only geofences that were
        // added with that same intent.
        GeofenceScanner.getInstance().removeGeofences();
    }

    @Override
    public void startScanning(Context context) {
        super.startScanning(context);
        SeltetroLog.d("GeofenceKit", "startScanning");
        GeofenceScanner.getInstance().registerGeofences(context);
    }

}
