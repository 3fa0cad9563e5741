/*
 * Drives BLE beacon detection: it starts and stops a platform LE scan that delivers batched
 * results to a PendingIntent, schedules scan jobs, and turns delivered results into enter, hover,
 * dwell and exit events for beacons kept in the inventory. Results arrive through onScanResults or
 * onApi18ScanResults and are handed to the executor. There the parser list turns them into Beacon
 * objects, and processBeacons updates each matching stored BeaconState, broadcasts and tracks
 * hits, reports every sighting to the inventory, and finally exits stored beacons that were within
 * range but not seen. initialize must run first, since it supplies the dependencies and the
 * PendingIntent that startScan and stopScan share.
 */
package com.seltetro.sdk.beacon;

import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;

import com.seltetro.sdk.BeaconEntity;
import com.seltetro.sdk.BeaconState;
import com.seltetro.sdk.DataRepositories;
import com.seltetro.sdk.JobDispatcher;
import com.seltetro.sdk.NotificationUtils;
import com.seltetro.sdk.PreferencesManager;
import com.seltetro.sdk.StoredBeacon;
import com.seltetro.sdk.SeltetroLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BeaconScanner {
    private static final String LOG_TAG = "BeaconScanner";

    /**
     * Lazily created by getInstance; every caller of getInstance shares its parsers, processing
     * flag and injected dependencies.
     */
    private static BeaconScanner instance;
    /**
     * Tried in insertion order for each scan result, and the first parser that returns a Beacon
     * wins, so reordering changes how a result is classified when more than one layout matches.
     */
    private List<BeaconParser> parsers;

    private PreferencesManager preferences;
    /**
     * Package-private so BeaconTriggerFetcher can read the inventory; it stays null until
     * initialize runs, and while it is null onScanResults does nothing.
     */
    DataRepositories repositories;
    private JobDispatcher jobDispatcher;
    private ExecutorService executor;

    /**
     * Created in initialize and passed to both startScan and stopScan, so scan results are
     * delivered through, and the scan is stopped by, this one BluetoothScanReceiver intent.
     */
    private PendingIntent scanPendingIntent;
    /**
     * True while a batch from onScanResults is being parsed and applied; a batch whose task sees
     * it true is skipped, not queued.
     */
    private AtomicBoolean processing;

    public BeaconScanner() {
        parsers = new ArrayList<>();
        BeaconParser altBeacon = new BeaconParser("altbeacon")
                .setLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
        parsers.add(altBeacon);
        BeaconParser iBeacon = new BeaconParser("ibeacon")
                .setLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
        parsers.add(iBeacon);
        BeaconParser eddystoneUid = new BeaconParser("eddystone_uid")
                .setLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
        parsers.add(eddystoneUid);
        BeaconParser eddystoneTlm = new BeaconParser("eddystone_tlm")
                .setLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15");
        parsers.add(eddystoneTlm);

        processing = new AtomicBoolean(false);
    }

    /**
     * Synchronized so two threads calling at once cannot each build a separate scanner.
     */
    public static synchronized BeaconScanner getInstance() {
        if (instance == null) {
            instance = new BeaconScanner();
        }
        return instance;
    }

    /**
     * Must run before the scan, job and result methods. Until it does, executor, preferences and
     * jobDispatcher are null, and startScan, the job methods and both result handlers return
     * without doing anything.
     */
    public void initialize(Context context,
                    PreferencesManager preferences,
                    DataRepositories repositories,
                    JobDispatcher jobDispatcher,
                    ExecutorService executor) {
        this.preferences = preferences;
        this.repositories = repositories;
        this.jobDispatcher = jobDispatcher;
        this.executor = executor;

        scanPendingIntent = BluetoothScanReceiver.getPendingIntent(context);
    }

    /**
     * Submits the scan start to the executor and returns at once. If the BluetoothManager, its
     * adapter or its LE scanner is unavailable, for example with Bluetooth switched off, the task
     * ends without scanning or logging.
     */
    public void startScan(final Context context) {
        if (executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Start scanning
                    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if(manager != null
                            && manager.getAdapter() != null
                            && manager.getAdapter().getBluetoothLeScanner() != null) {

                        BluetoothLeScanner bluetoothScanner = manager.getAdapter().getBluetoothLeScanner();
                        // Low-power mode plus a report delay from preferences asks the platform to
                        // batch sightings and deliver them as a list through the PendingIntent,
                        // which is the shape onScanResults expects.
                        ScanSettings settings = new ScanSettings.Builder()
                                .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                                .setReportDelay(preferences.getBeaconScanReportDelay())
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                .build();
                        // The platform returns 0 on success; any other value is only logged, and
                        // nothing retries.
                        int result = bluetoothScanner.startScan(createScanFilters(), settings, scanPendingIntent);
                        if (result == 0) {
                            SeltetroLog.d(LOG_TAG, "registerScanBroadcast - Start Scan successful");
                        } else {
                            SeltetroLog.d(LOG_TAG, "registerScanBroadcast - Start Scan failed");
                        }
                    }
                }
            });
        }
    }

    /**
     * A single filter built with no criteria, so filtering excludes no advertisement and the
     * parsers alone decide what counts as a beacon.
     */
    private List<ScanFilter> createScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder().build();
        scanFilters.add(filter);
        return scanFilters;
    }

    /**
     * Runs synchronously on the caller's thread, unlike startScan, and returns quietly when
     * Bluetooth or its LE scanner is unavailable.
     */
    public void stopScan(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(manager != null
                && manager.getAdapter() != null) {
            BluetoothLeScanner bluetoothScanner = manager.getAdapter().getBluetoothLeScanner();
            if (bluetoothScanner != null) {
                try {
                    bluetoothScanner.stopScan(scanPendingIntent);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Registers the periodic job under the tag that cancelScheduledScan cancels. The interval and
     * scan duration are read from preferences at call time, so a later preference change takes
     * effect only after scheduling again.
     */
    public void scheduleRecurringScan() {
        if (preferences != null && jobDispatcher != null) {
            // Schedule the recurring beacon scan job and pass on the scan duration
            Bundle bundle = new Bundle();
            // Scan duration goes into the job extras for BluetoothJobService, under the same key
            // that triggerImmediateScan uses.
            bundle.putLong("com.seltetro.sdk.beacon.EXTRA_HIT_TRIGGER", preferences.getBeaconScanDuration());
            jobDispatcher.scheduleRecurringJob("beacon-scan-recurring", BluetoothJobService.class, null, preferences.getBeaconScanInterval(), bundle);
        }
    }

    /**
     * One-off job under its own tag, so cancelScheduledScan does not cancel it.
     */
    public void triggerImmediateScan() {
        if (preferences != null && jobDispatcher != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("com.seltetro.sdk.beacon.EXTRA_HIT_TRIGGER", preferences.getBeaconScanDuration());
            jobDispatcher.dispatchImmediateJob("beacon-scan", BluetoothJobService.class, null, bundle);
        }
    }

    public void cancelScheduledScan() {
        if(jobDispatcher != null) {
            jobDispatcher.cancelJob("beacon-scan-recurring");
        }
    }

    /**
     * Entry point for batched platform results. Parsing and state updates run on the executor so
     * the caller returns at once, and nothing happens if results, the executor or repositories is
     * null.
     */
    public void onScanResults(final Context context, final List<ScanResult> results) {
        if (results != null && executor != null && repositories != null) {
            // Parse the results
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (!processing.get()) {
                        SeltetroLog.d(LOG_TAG, "Processing scan results");
                        processing.set(true);

                        // The finally block clears the flag even if parsing or a repository call
                        // throws; without it every later batch would be skipped.
                        try {
                            List<Beacon> beacons = parseScanResults(results);
                            processBeacons(context, beacons);
                        } finally {
                            processing.set(false);
                        }
                        SeltetroLog.d(LOG_TAG, "Finished processing scan results");
                    }
                }
            });
        }
    }

    /**
     * Each result yields at most one Beacon, and results that no parser accepts are dropped. A
     * result without a scan record is still offered to each parser, with null data.
     */
    private List<Beacon> parseScanResults(List<ScanResult> results) {
        List<Beacon> beacons = new ArrayList<>();
        if(results != null) {
            for (ScanResult result : results) {
                for (BeaconParser parser : parsers) {
                    byte[] data = null;
                    if (result.getScanRecord() != null) {
                        data = result.getScanRecord().getBytes();
                    }
                    Beacon beacon = parser.parse(data, result.getRssi(), result.getDevice());
                    if (beacon != null) {
                        beacons.add(beacon);
                        break;
                    }
                }
            }
        }
        return beacons;
    }

    /**
     * Same pipeline as onScanResults, but for ScanResultApi18 items, whose raw data is already a
     * byte array.
     */
    public void onApi18ScanResults(final Context context, final List<ScanResultApi18> results) {
        if(results != null && executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    List<Beacon> beacons = parseApi18Results(results);
                    processBeacons(context, beacons);
                }
            });
        }
    }

    private List<Beacon> parseApi18Results(List<ScanResultApi18> results) {
        List<Beacon> beacons = new ArrayList<>();
        if(results != null) {
            for (ScanResultApi18 result : results) {
                for (BeaconParser parser : parsers) {
                    Beacon beacon = parser.parse(result.getData(), result.getRssi(), result.getDevice());
                    if (beacon != null) {
                        beacons.add(beacon);
                        break;
                    }
                }
            }
        }
        return beacons;
    }

    /**
     * The order matters: updateBeaconStates sets foundInPreviousScan on each stored beacon seen in
     * this batch before resetMissingBeacons looks for in-range beacons that were not found. An
     * empty list still runs the exit check.
     */
    private void processBeacons(Context context, List<Beacon> beacons) {
        if (beacons != null) {
            updateBeaconStates(context, beacons);
            resetMissingBeacons(context);
        }
    }

    /**
     * For each parsed beacon at most one event is chosen: enter when the stored status is unknown
     * or moved out, otherwise hover if due, else dwell if due. Hover is tested first, so when both
     * are due in the same batch, dwell waits for a later batch. Every beacon, known or not, is
     * then reported to the inventory.
     */
    private void updateBeaconStates(Context context, List<Beacon> beacons) {
        for(Beacon beacon : beacons) {
            Integer stateEvent = null;
            boolean anyChangeToReport = false;
            boolean mustUpdateTriggerStatus = true;
            long eventTimestamp = System.currentTimeMillis();
            // Null when the type is unrecognised, identifiers are missing, or the lookup throws;
            // such beacons skip state handling.
            StoredBeacon storedBeacon = findStoredBeacon(beacon);
            if (storedBeacon != null && storedBeacon.entity != null) {
                // Stored beacon found
                String beaconType = beacon.getType();
                BeaconState state = storedBeacon.getEntityState();
                // Proximity status: 0 = unknown, 10 = moved out, 11 = within
                if (state.getProximityStatus() == 0 ||
                        state.getProximityStatus() == 10) {
                    // Has entered beacon zone
                    stateEvent = getEnterEvent(beaconType);
                    anyChangeToReport = true;
                } else if (state.getProximityStatus() == 11) {
                    // Already within beacon zone, check if we need any to report event
                    if (isHoverDue(storedBeacon.entity, storedBeacon.state, beacon.getDistance())) {
                        // Beacon hover event due
                        stateEvent = getHoverEvent(beaconType);
                        // Timestamps the hover at the moment its delay ran out, not now: an entry
                        // at 1,000 ms with a 5,000 ms hover delay gives 6,000 even if this batch
                        // arrives at 9,000.
                        eventTimestamp = storedBeacon.state.getProximityStatusTimestamp() + getHoverDelay(storedBeacon.entity);
                        state.setHoverReported(true);
                        anyChangeToReport = true;
                    } else if (isDwellDue(storedBeacon.entity, storedBeacon.state)) {
                        // Beacon dwell event due
                        stateEvent = getDwellEvent(beaconType);
                        eventTimestamp = storedBeacon.state.getProximityStatusTimestamp() + getDwellDelay(storedBeacon.entity);
                        state.setDwellReported(true);
                        anyChangeToReport = true;
                    }
                }

                // Update Beacon General State
                state.setBeaconType(beacon.getType());
                // Set on every sighting, whether or not an event fired.
                state.setFoundInPreviousScan(true);
                if (anyChangeToReport) {
                    // Update Beacon trigger state
                    state.setProximity(beacon.getDistance());
                    state.setScannedMac(beacon.getUuid());
                    state.setLastEvent(stateEvent);
                    state.setLastEventTimeStamp(eventTimestamp);
                    if (beacon.getMedianRssi() != null) {
                        state.setRssi(Math.round(beacon.getMedianRssi().floatValue()));
                    }
                    state.setManufacturer(beacon.getMinor());
                    state.setBluetoothName(beacon.getName());
                    state.setTxPower(beacon.getTxPower());

                    // Hover and dwell keep status 11 and its timestamp, so both timers keep
                    // counting from the original entry; only an enter event sets status 11 with a
                    // fresh timestamp.
                    if (state.getProximityStatus() == 11) {
                        mustUpdateTriggerStatus = false;
                    }
                    if (mustUpdateTriggerStatus) {
                        state.setProximityStatus(11);
                        state.setProximityStatusTimestamp(System.currentTimeMillis());
                    }

                    // Broadcast and record beacon trigger hit
                    triggerBeaconHit(context, storedBeacon);
                }
                // Saved on every sighting, so the found flag and type persist even when no event
                // fired.
                repositories.inventory().updateBeaconState(state);
            } else {
                // Unknown beacon: the enter event is computed but not recorded
                getEnterEvent(beacon.getType());
            }
            reportToInventory(context, beacon);
        }
    }

    /**
     * Emits an exit for each stored beacon that the inventory returns for status 11 as not found.
     * It sets status 10 and clears the hover and dwell flags so that a later re-entry can report
     * them again, and nulls proximity and RSSI.
     */
    private void resetMissingBeacons(Context context) {
        // Check for beacons that were within range but are no longer found
        List<StoredBeacon> geosNotFound = repositories.inventory().getBeaconsNotFoundByStatus(11);
        for (StoredBeacon storedBeacon : geosNotFound) {
            // Entries without an entity are skipped and get no exit.
            if (storedBeacon.entity == null) continue;

            BeaconState state = storedBeacon.getEntityState();
            // With no current Beacon, the exit code uses the type stored at the last sighting; a
            // null stored type gives 0.
            state.setLastEvent(getExitEvent(state.getBeaconType()));
            state.setLastEventTimeStamp(System.currentTimeMillis());
            state.setProximityStatus(10);
            state.setProximityStatusTimestamp(System.currentTimeMillis());
            state.setHoverReported(false);
            state.setDwellReported(false);
            state.setProximity(null);
            state.setRssi(null);
            repositories.inventory().updateBeaconState(state);

            // Broadcast and record beacon trigger hit
            triggerBeaconHit(context, storedBeacon);
        }

        // Update bookkeeping
        repositories.inventory().resetBeaconsFound();
    }

    /**
     * Event codes run enter, hover, dwell, exit as 11 to 14 for altbeacon and ibeacon and as 61 to
     * 64 for the two eddystone types. Any other or null type gives 0, which showBeaconNotification
     * labels Unknown; for example, an eddystone_uid exit is 64 and is labelled Exit.
     */
    private int getEnterEvent(String beaconType) {
        int eventCode = 0;
        if(beaconType != null) {
            switch(beaconType) {
                case "altbeacon":
                case "ibeacon":
                    eventCode = 11;
                    break;
                case "eddystone_tlm":
                case "eddystone_uid":
                    eventCode = 61;
                    break;
            }
        }
        return eventCode;
    }

    private int getHoverEvent(String beaconType) {
        int eventCode = 0;
        if(beaconType != null) {
            switch(beaconType) {
                case "altbeacon":
                case "ibeacon":
                    eventCode = 12;
                    break;
                case "eddystone_tlm":
                case "eddystone_uid":
                    eventCode = 62;
                    break;
            }
        }
        return eventCode;
    }

    private int getDwellEvent(String beaconType) {
        int eventCode = 0;
        if(beaconType != null) {
            switch(beaconType) {
                case "altbeacon":
                case "ibeacon":
                    eventCode = 13;
                    break;
                case "eddystone_tlm":
                case "eddystone_uid":
                    eventCode = 63;
                    break;
            }
        }
        return eventCode;
    }

    private int getExitEvent(String beaconType) {
        int eventCode = 0;
        if(beaconType != null) {
            switch(beaconType) {
                case "altbeacon":
                case "ibeacon":
                    eventCode = 14;
                    break;
                case "eddystone_tlm":
                case "eddystone_uid":
                    eventCode = 64;
                    break;
            }
        }
        return eventCode;
    }

    /**
     * Sends every parsed beacon to the inventory, stored or not; beacons with no identifiers are
     * not reported. The median RSSI is rounded half up, so -67.5 becomes -67.
     */
    private void reportToInventory(Context context, Beacon beacon) {
        String rawMac = beacon.getUuid();
        Integer rssi = null;
        if (beacon.getMedianRssi() != null) {
            rssi = Math.round(beacon.getMedianRssi().floatValue());
        }
        Integer manufacturer = beacon.getMinor();
        String name = beacon.getName();
        Integer txPower = beacon.getTxPower();

        if (beacon.identifiers != null && beacon.identifiers.size() > 0) {
            // Has the correct data to report to top context inventory
            String beaconType = beacon.getType();
            switch (beaconType) {
                case "altbeacon":
                case "ibeacon":
                    // Altbeacon/iBeacon: Contains 3 identifiers
                    String uuid = beacon.getFirstIdentifier().getUuidValue().toString();
                    Integer major = beacon.getSecondIdentifier().getIntValue();
                    Integer minor = beacon.getThirdIdentifier().getIntValue();
                    repositories.inventory().reportAroundMeBleBeacon(context, uuid, major, minor, rawMac, rssi, manufacturer, name, txPower);
                    break;
                case "eddystone_tlm":
                case "eddystone_uid":
                    // Eddystone/Eddystone Tlm: Contains 2 identifiers: Namespace, Instance
                    String namespace = beacon.getFirstIdentifier().getStringValue();
                    String instance = beacon.getSecondIdentifier().getStringValue();
                    repositories.inventory().reportAroundMeEddystone(context, namespace, instance, rawMac, rssi, manufacturer, name, txPower);
                    break;
            }
        }
    }

    /**
     * The broadcast, the debug notification and the hit tracking all use the StoredBeacon's entity
     * and state as they stand at this call.
     */
    private void triggerBeaconHit(Context context, StoredBeacon beacon) {
        // Broadcast event
        BeaconBroadcast.send(context, new BeaconTrigger(beacon.entity, beacon.state));
        // Show debug notification
        showBeaconNotification(context, beacon.entity, beacon.state);
        // Track the hit
        repositories.hits().trackBeaconHit(context, beacon);
    }

    /**
     * Maps the last event code to a label for both the log line and the debug notification.
     */
    private void showBeaconNotification(Context context, BeaconEntity beacon, BeaconState state) {
        String eventLabel = "Unknown";
        switch (state.getLastEvent()) {
            case 11:
            case 61:
                eventLabel = "Enter";
                break;
            case 12:
            case 62:
                eventLabel = "Hover";
                break;
            case 13:
            case 63:
                eventLabel = "Dwell";
                break;
            case 14:
            case 64:
                eventLabel = "Exit";
                break;
        }

        SeltetroLog.d(LOG_TAG, "Beacon update: " + eventLabel + ": " + beacon.getName());
        // The notification id is the current time cast to int, which keeps only its low 32 bits,
        // so successive hits usually get distinct ids and do not replace one another.
        NotificationUtils.showDebugNotification(
                context,
                (int) System.currentTimeMillis(),
                "Beacon Trigger Hit",
                String.format(Locale.UK, "%s : %s", eventLabel, beacon.getName()));
    }

    /**
     * Dwell is due once per stay: not yet reported, status 11, and held for at least the dwell
     * delay. With a status timestamp of 10,000, a delay of 60,000 and a current time of 70,000,
     * timeHeld is 60,000 and dwell fires.
     */
    private boolean isDwellDue(BeaconEntity beacon, BeaconState state) {
        // Has dwell been delivered already ?
        boolean isDue = false;
        long dwellMills = getDwellDelay(beacon);
        if (!state.isDwellReported()) {
            if (state.getProximityStatus() == 11) {
                // Still triggered - check for dwell
                long currentMills = System.currentTimeMillis();
                long timeHeld = currentMills - state.getProximityStatusTimestamp();
                if (timeHeld >= dwellMills) {
                    isDue = true;
                }
            }
        }
        return isDue;
    }

    /**
     * Uses the per-beacon dwell time if it is positive, otherwise the preference default, so a
     * zero or negative entity value falls back to the default.
     */
    private long getDwellDelay(BeaconEntity beacon) {
        long dwellDelayMills;
        if(beacon.getDwellMillis() > 0) {
            dwellDelayMills = beacon.getDwellMillis();
        } else {
            dwellDelayMills = preferences.getDefaultBeaconDwellDelay();
        }
        return dwellDelayMills;
    }

    /**
     * Hover needs the distance stored at the last event and the current distance both at or below
     * the preference near distance, and the status held for at least the hover delay. With a near
     * distance of 2.0, a stored 1.5 and a current 1.8 it can fire, while a current 2.5 blocks it.
     * A null state is never due.
     */
    private boolean isHoverDue(BeaconEntity beacon, BeaconState state, double distance) {
        // Has hover been delivered already ?
        boolean isDue = false;

        if(state != null) {
            // Not hovered ?
            if (!state.isHoverReported()) {
                long hoverDelayMills = getHoverDelay(beacon);
                double nearDistance = preferences.getBeaconNearDistance();
                boolean currentlyInRange = false;
                boolean wasInRange = false;

                // Still in near distance ?
                if (state.getProximity() <= nearDistance) {
                    wasInRange = true;
                }
                // Now in near distance ?
                if (distance <= nearDistance) {
                    currentlyInRange = true;
                }

                // Still triggered - check for hover
                long currentMills = System.currentTimeMillis();
                long timeHeld = currentMills - state.getProximityStatusTimestamp();
                if (currentlyInRange && wasInRange && timeHeld >= hoverDelayMills) {
                    isDue = true;
                }
            }
        }
        return isDue;
    }

    /**
     * Same fallback as getDwellDelay: a positive entity value, otherwise the preference default.
     */
    private long getHoverDelay(BeaconEntity beacon) {
        long hoverDelayMills;
        if(beacon.getHoverMillis() > 0) {
            hoverDelayMills = beacon.getHoverMillis();
        } else {
            hoverDelayMills = preferences.getDefaultBeaconHoverDelay();
        }
        return hoverDelayMills;
    }

    /**
     * Dispatches on type to the matching lookup; any other type returns null.
     */
    private StoredBeacon findStoredBeacon(Beacon beacon) {
        StoredBeacon storedBeacon = null;
        switch(beacon.getType()) {
            case "altbeacon":
            case "ibeacon":
                // Altbeacon/iBeacon: Contains 3 identifiers
                storedBeacon = findAltBeacon(beacon);
                break;
            case "eddystone_tlm":
            case "eddystone_uid":
                storedBeacon = findEddystoneBeacon(beacon);
                break;
        }
        return storedBeacon;
    }

    /**
     * Looks up by namespace and instance strings; any exception is logged and turned into null, so
     * one bad beacon does not stop the batch.
     */
    private StoredBeacon findEddystoneBeacon(Beacon beacon) {
        StoredBeacon eddystoneBeacon = null;
        try {
            if (beacon.identifiers != null && beacon.identifiers.size() > 0) {
                String namespace = beacon.getFirstIdentifier().getStringValue();
                String instance = beacon.getSecondIdentifier().getStringValue();
                if (namespace != null && instance != null) {
                    eddystoneBeacon = repositories.inventory().getEddystone(namespace, instance);
                }
            }
        } catch (Exception e) {
            SeltetroLog.e(LOG_TAG, "Error trying to find monitored eddystone.", e);
        }
        return eddystoneBeacon;
    }

    /**
     * Looks up by UUID, major and minor, passing major and minor through without a null check;
     * exceptions are logged and give null.
     */
    private StoredBeacon findAltBeacon(Beacon beacon) {
        StoredBeacon storedBeacon = null;
        try {
            if (beacon.identifiers != null && beacon.identifiers.size() > 0) {
                String uuid = beacon.getFirstIdentifier().getUuidValue().toString();
                Integer major = beacon.getSecondIdentifier().getIntValue();
                Integer minor = beacon.getThirdIdentifier().getIntValue();
                if (uuid != null) {
                    storedBeacon = repositories.inventory().getAltBeacon(uuid, major, minor);
                }
            }
        } catch (Exception e) {
            SeltetroLog.e(LOG_TAG, "Error trying to find monitored alt beacon.", e);
        }
        return storedBeacon;
    }

    /**
     * Returns the injected executor, or, before initialize, a new single-thread executor on each
     * call, so such callers do not share a thread.
     */
    public ExecutorService getExecutor() {
        ExecutorService returnExecutor = executor;
        if (returnExecutor == null) {
            returnExecutor = Executors.newSingleThreadExecutor();
        }
        return returnExecutor;
    }

}
