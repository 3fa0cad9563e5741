package com.seltetro.sdk.beacon;

import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltetro.sdk.SeltetroLog;

import java.util.ArrayList;

/**
 * Receives the batched results of the scan BeaconScanner.startScan registered, and hands them to
 * BeaconScanner.
 */
public class BluetoothScanReceiver extends BroadcastReceiver {
    static final String ACTION_SCAN_RESULTS = "com.seltetro.sdk.beacon.ACTION_SCAN_RESULTS";

    /**
     * Mutable, because the system adds the results to the intent.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, BluetoothScanReceiver.class);
        intent.setAction(ACTION_SCAN_RESULTS);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        if (error != 0) {
            SeltetroLog.d("BluetoothScanReceiver", "Scan failed: " + error);
            return;
        }
        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        BeaconScanner.getInstance().onScanResults(context.getApplicationContext(), results);
    }
}
