/*
 * Holds the SDK's default timings as millisecond longs, each made by converting a whole count of
 * minutes, hours or seconds with TimeUnit. PreferencesStore returns these when a setting is
 * missing and stores them when a setter gets a non-positive value.
 */
package com.seltetro.sdk;

import java.util.concurrent.TimeUnit;

public final class IntervalDefaults {

    /**
     * These convert once, when the class is initialised; 5 minutes becomes 300,000 ms, and 4 hours
     * on the next line becomes 14,400,000 ms.
     */
    public static final long locationUpdateInterval = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    public static final long locationsUploadInterval = TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS);
    public static final long lastUpdateInterval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
    public static final long settingsUpdateInterval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
    public static final long defaultInventoryTtl = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    public static final long hitUploadInterval = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    public static final long defaultGeofenceDwellDelay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    public static final long wifiScanInterval = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    public static final long defaultWifiDwellDelay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    public static final long beaconScanInterval = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
    /**
     * This one is given in seconds, so 5 seconds converts to only 5,000 ms, the shortest value in
     * this class.
     */
    public static final long beaconScanDuration = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
    public static final long beaconScanReportDelay = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    public static final long defaultBeaconDwellDelay = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    public static final long defaultBeaconHoverDelay = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
}
