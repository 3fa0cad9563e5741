/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): the per-application scanner.
   bind() reports the consumer connected (on the main looper); ranging starts and stops for the regions
   asked, but this device's radio sees no beacon: only what plays the radio (a test) calls the range notifiers. */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {

    private static final String TAG = "BeaconManager";
    private static BeaconManager instance;
    private static boolean androidLScanningDisabled;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final Set<BeaconConsumer> consumers = new HashSet<>();
    private final Set<Region> rangedRegions = new HashSet<>();
    private long foregroundScanPeriod = 1100;
    private long foregroundBetweenScanPeriod;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new BeaconManager();
        return instance;
    }

    public static void setAndroidLScanningDisabled(boolean disabled) {
        androidLScanningDisabled = disabled;
    }

    /* Whether beacons can be scanned for: Bluetooth is present and switched on. */
    public boolean checkAvailability() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void setForegroundScanPeriod(long period) {
        foregroundScanPeriod = period;
    }

    public void setForegroundBetweenScanPeriod(long period) {
        foregroundBetweenScanPeriod = period;
    }

    /* Kept for a scanner that would report; this one never sees a beacon. */
    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) rangeNotifiers.add(notifier);
    }

    public Set<RangeNotifier> getRangingNotifiers() {
        return rangeNotifiers;
    }

    public void bind(final BeaconConsumer consumer) {
        synchronized (consumers) {
            if (!consumers.add(consumer)) return;
        }
        handler.post(() -> {
            boolean bound;
            synchronized (consumers) {
                bound = consumers.contains(consumer);
            }
            if (bound) consumer.onBeaconServiceConnect();
        });
    }

    /* Ranging stops when the last consumer unbinds. */
    public void unbind(BeaconConsumer consumer) {
        synchronized (consumers) {
            if (!consumers.remove(consumer) || !consumers.isEmpty()) return;
        }
        synchronized (rangedRegions) {
            for (Region region : rangedRegions) Log.d(TAG, "stop ranging " + region);
            rangedRegions.clear();
        }
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (rangedRegions) {
            rangedRegions.add(region);
        }
        Log.d(TAG, "start ranging " + region + " with " + beaconParsers + ", scan " + foregroundScanPeriod
                + " ms every " + foregroundBetweenScanPeriod + " ms, L scanning disabled "
                + androidLScanningDisabled + " (no beacons on this device)");
    }
}
