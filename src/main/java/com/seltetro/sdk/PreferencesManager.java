/*
 * Interface for persisted SDK settings and state, written as paired getters and setters. Units
 * follow the parameter names: intervals, dwell and hover delays and the inventory TTL are in
 * seconds, beacon and Wi-Fi scan timings are in milliseconds, and distances and thresholds are in
 * meters. The wakeup geofence is stored through separate center and radius calls, and motion data
 * is written as two ints but read back as one DetectedActivityData.
 */
package com.seltetro.sdk;

import android.location.Location;

public interface PreferencesManager {

    boolean isFirstOpen();
    void setIsFirstOpen(boolean isFirstOpen);

    /**
     * These setters take seconds, while the scan timings below take milliseconds; passing the
     * wrong unit changes the period by a factor of 1000.
     */
    void setHitUploadInterval(long seconds);
    long getHitUploadInterval();

    long getLocationUpdateInterval();
    void setLocationUpdateInterval(long seconds);
    long getLocationsUploadInterval();
    void setLocationsUploadInterval(long seconds);

    float getWakeupGeofenceRadius();

    /**
     * Center and radius are separate calls, so code that moves the geofence has to set both.
     */
    void setWakeupGeofenceCenter(Location location);

    void setWakeupGeofenceRadius(float radius);

    Location getWakeupGeofenceCenter();

    void setLastUpdateInterval(long seconds);
    long getLastUpdateInterval();

    void setLastUpdateThreshold(float meters);
    float getLastUpdateThreshold();

    void setIsInForeground(boolean isInForeground);
    boolean isInForeground();

    void setStopped(boolean stopped);
    boolean isStopped();

    void setForegroundOnly(boolean foregroundOnly);
    boolean isForegroundOnly();

    void setRollbarToken(String token);
    String getRollbarToken();

    void setCustomId(String customId);
    String getCustomId();

    void setDefaultGeofenceDwellDelay(long seconds);
    long getDefaultGeofenceDwellDelay();

    void setDefaultWifiDwellDelay(long seconds);
    long getDefaultWifiDwellDelay();

    void setDefaultBeaconDwellDelay(long seconds);
    long getDefaultBeaconDwellDelay();

    void setDefaultBeaconHoverDelay(long seconds);
    long getDefaultBeaconHoverDelay();

    void setDefaultInventoryTtl(long seconds);
    long getDefaultInventoryTtl();

    /**
     * Unlike the delays above, all three beacon scan values are in milliseconds.
     */
    long getBeaconScanInterval();
    void setBeaconScanInterval(long milliseconds);
    long getBeaconScanDuration();
    void setBeaconScanDuration(long milliseconds);
    long getBeaconScanReportDelay();
    void setBeaconScanReportDelay(long milliseconds);

    void setBarometerEnabled(boolean enabled);
    boolean isBarometerEnabled();

    void setCrashReportingEnabled(boolean enabled);
    boolean isCrashReportingEnabled();

    void setBeaconNearDistance(float meters);
    float getBeaconNearDistance();

    void setWifiScanInterval(long milliseconds);
    long getWifiScanInterval();

    void setSettingsUpdateInterval(long seconds);
    long getSettingsUpdateInterval();

    /**
     * The type and confidence are stored as a pair and come back together from getGeoMotionData.
     */
    void setGeoMotionData(int type, int confidence);
    DetectedActivityData getGeoMotionData();
}
