/*
 * Runs one short Bluetooth LE scan as a dispatched job and hands what it finds to the
 * BeaconScanner singleton. onStartJob moves the work onto that scanner's executor; doWork checks
 * Bluetooth and location permissions and reads the scan length, then picks scanBle from API 21 or
 * scanLeBeacons from API 18. Each scan ends through a timeout posted on the main Looper, or for
 * scanBle also through its first scan callback, and then calls its listener. The listeners written
 * in doWork forward the results and call jobFinished.
 */
package com.seltetro.sdk.beacon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.seltetro.sdk.PermissionUtils;
import com.seltetro.sdk.SeltetroLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        BeaconScanner scanner = BeaconScanner.getInstance();
        if (scanner != null) {
            scanner.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        doWork(params);
                    } catch (Exception e) {
                        SeltetroLog.e("BluetoothJobService", "an error occured during Bluetooth Service", e);
                        // false means the failed run is not rescheduled.
                        jobFinished(params, false);
                    }
                }
            });
        }
        // Returning true tells the dispatcher the job keeps running on another thread until
        // jobFinished; with no BeaconScanner nothing is started and false ends the job at once.
        return scanner != null;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the dispatcher not to retry a job stopped before it finished.
        return false;
    }

    /**
     * Runs on the scanner's executor. Without both Bluetooth permissions, without a location
     * permission, or below API 18 it falls through to the final jobFinished, which does not
     * reschedule.
     */
    public void doWork(final JobParameters params) {
        if (PermissionUtils.hasPermissions(this.getApplicationContext(),
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN) == true) {
            if (PermissionUtils.hasEitherLocationPermission(this.getApplicationContext())) {
                // A Handler made on this thread needs a Looper, so one is prepared if the thread
                // has none.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                long millis = 3000;
                Bundle extras = params.getExtras();
                if (extras != null) {
                    // The scan length in milliseconds comes from the job extras, with 3000 used
                    // when the extras or the key are missing.
                    millis = params.getExtras().getLong("com.seltetro.sdk.beacon.EXTRA_HIT_TRIGGER", 3000);
                }
                // From Lollipop on the BluetoothLeScanner API is available
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanBle(millis, new ScanResultListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onScanResults(List<ScanResult> scanResults) {
                            BeaconScanner.getInstance().onScanResults(BluetoothJobService.this.getApplicationContext(), scanResults);
                            jobFinished(params, false);
                        }

                        @Override
                        public void onScanFailed(int result) {
                            // Passing true asks the dispatcher to reschedule the job after a
                            // failed scan.
                            jobFinished(params, true);
                        }
                    });
                    // The scan's callbacks finish the job.
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    scanLeBeacons(millis, new Api18ScanListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onScanResults(List<ScanResultApi18> scanResults) {
                            BeaconScanner.getInstance().onApi18ScanResults(BluetoothJobService.this.getApplicationContext(), scanResults);
                            jobFinished(params, false);
                        }
                    });
                    return;
                }
            }
        }
        jobFinished(params, false);
    }

    /**
     * Is Bluetooth enabled
     * @param mgr - The bluetooth manager
     * @return boolean - true if bluetooth enabled
     */
    public final boolean isBluetoothEnabled(BluetoothManager mgr) {
        // Only STATE_ON counts, so an adapter that is turning on or off is treated as disabled.
        return mgr != null &&
                mgr.getAdapter() != null &&
                mgr.getAdapter().getState() == BluetoothAdapter.STATE_ON;
    }

    // ************************************************************************************************************** //
    // ************************************************ BLE ***************************************************** //
    // ************************************************************************************************************** //

    /**
     * Result listener for the scan
     */
    public interface ScanResultListener {
        void onScanResults(List<ScanResult> scanResults);
        void onScanFailed(int result);
    }

    /**
     * If callbacks are available through the API (api >= 21)
     */
    public final void scanBle(long millis, final BluetoothJobService.ScanResultListener listener) {
        // The report delay and the timeout both use millis, so batched results and the handler's
        // stop are due at about the same time. Whichever of the scan callbacks or the timeout
        // comes first stops the scan and reports to the listener.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (isBluetoothEnabled(manager) == true && manager.getAdapter().getBluetoothLeScanner() != null) {
            final BluetoothLeScanner scanner = manager.getAdapter().getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setReportDelay(millis)
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
            // Handler on the main Looper (this thread never loops); it carries the timeout that
            // ends the scan.
            final Handler handler = new Handler(Looper.getMainLooper());
            final ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // self keeps the ScanCallback, since this inside the Runnable below would
                    // refer to the Runnable.
                    final ScanCallback self = this;
                    BeaconScanner beaconScanner = BeaconScanner.getInstance();
                    if (beaconScanner != null) {
                        // Reporting moves onto the scanner's executor. If there is no
                        // BeaconScanner the result is dropped and only the timeout ends the scan.
                        beaconScanner.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                stopBleScan(scanner, self);
                                // Removing the posted timeout keeps the handler from stopping the
                                // scan and calling the listener a second time.
                                handler.removeCallbacksAndMessages(null);
                                // A single result is wrapped in a one-element list so the listener
                                // sees the same shape as a batch.
                                List<ScanResult> results = new ArrayList<>();
                                results.add(result);
                                listener.onScanResults(results);
                            }
                        });
                    }
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    final ScanCallback self = this;
                    BeaconScanner beaconScanner = BeaconScanner.getInstance();
                    if (beaconScanner != null) {
                        beaconScanner.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                stopBleScan(scanner, self);
                                handler.removeCallbacksAndMessages(null);
                                listener.onScanResults(results);
                            }
                        });
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    final ScanCallback self = this;
                    BeaconScanner beaconScanner = BeaconScanner.getInstance();
                    if (beaconScanner != null) {
                        beaconScanner.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                stopBleScan(scanner, self);
                                handler.removeCallbacksAndMessages(null);
                                listener.onScanFailed(errorCode);
                            }
                        });
                    }
                }
            };
            // Start the scan
            scanner.startScan(null, settings, callback);
            // Call the timeout to close the scan
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After millis with no callback handled, the scan is stopped and the listener
                    // receives null instead of a list; doWork's listener still forwards it and
                    // finishes the job.
                    stopBleScan(scanner, callback);
                    listener.onScanResults(null);
                }
            }, millis);
        } else {
            // With Bluetooth off or no LE scanner, an empty list is reported at once so the job
            // still finishes.
            listener.onScanResults(new ArrayList<ScanResult>());
        }
    }

    public final void stopBleScan(BluetoothLeScanner scanner, ScanCallback callback) {
        // The stop is skipped when Bluetooth is no longer on.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (isBluetoothEnabled(manager)) {
            scanner.stopScan(callback);
        }
    }

    // ************************************************************************************************************** //
    // ************************************************ API 18 ************************************************** //
    // ************************************************************************************************************** //

    public interface Api18ScanListener {
        void onScanResults(List<ScanResultApi18> scanResults);
    }

    /**
     * Old API for callbacks
     */
    public final void scanLeBeacons(long millis, final BluetoothJobService.Api18ScanListener listener) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (isBluetoothEnabled(manager)) {
            final BluetoothAdapter adapter = manager.getAdapter();
            // seen holds device addresses, so each device is recorded once with the RSSI and scan
            // record of its first sighting; later sightings in the same scan are ignored.
            final Set<String> seen = new HashSet<String>();
            final List<ScanResultApi18> results = new ArrayList<>();
            final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // onLeScan and the main-Looper timeout can run on different threads, so both
                    // touch results only while holding its lock.
                    synchronized (results) {
                        if (seen.contains(device.getAddress()) == false) {
                            seen.add(device.getAddress());
                            results.add(new ScanResultApi18(device, rssi, scanRecord));
                        }
                    }
                }
            };
            // This path has no failure callback; the scan always runs the full millis before
            // reporting.
            adapter.startLeScan(callback);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLeScan(adapter, callback);
                    final List<ScanResultApi18> copy;
                    synchronized (results) {
                        // The listener gets a copy taken under the lock, so sightings arriving
                        // after the stop cannot change the list it works on.
                        copy = new ArrayList<ScanResultApi18>(results);
                    }
                    listener.onScanResults(copy);
                }
            }, millis);
        } else {
            // Bluetooth off yields an empty list right away, letting the job finish.
            listener.onScanResults(new ArrayList<ScanResultApi18>());
        }
    }

    public final void stopLeScan(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        // As in stopBleScan, nothing is stopped when Bluetooth is no longer on.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (isBluetoothEnabled(manager)) {
            adapter.stopLeScan(callback);
        }
    }
}
