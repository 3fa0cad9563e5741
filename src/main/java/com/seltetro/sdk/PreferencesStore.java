/*
 * Keeps SDK flags, intervals, thresholds and a few location values in one private
 * SharedPreferences file, and implements PreferencesManager so callers read and write them through
 * typed getters and setters. Each getter supplies a default when its key is absent, and every long
 * getter falls back to the matching IntervalDefaults constant. Every long setter except
 * setLastUpdateInterval replaces a zero or negative argument with that same constant. All writes
 * go through apply(), and the key strings come from the nested PrefsC class.
 */
package com.seltetro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class PreferencesStore implements PreferencesManager {

    /**
     * Every accessor reads and edits this one SharedPreferences instance. It is public, so other
     * code can change the same keys directly and skip the setters' non-positive checks.
     */
    public SharedPreferences preferences;

    public PreferencesStore(Context context) {
        // Within a process, getSharedPreferences returns the same shared instance for a given file
        // name, so separate PreferencesStore objects see each other's writes at once.
        preferences = context.getSharedPreferences("tamocosdk", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isFirstOpen() {
        // Defaults to true when the key has never been written, so a fresh install reports a first
        // open until setIsFirstOpen(false) is called.
        return preferences.getBoolean(PrefsC.kFirstOpen, true);
    }

    @Override
    public void setIsFirstOpen(boolean val) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // following isFirstOpen() already returns the new value.
        preferences.edit().putBoolean(PrefsC.kFirstOpen, val).apply();
    }

    @Override
    public boolean isInForeground() {
        return preferences.getBoolean(PrefsC.kForeground, false);
    }

    @Override
    public void setIsInForeground(boolean val) {
        preferences.edit().putBoolean(PrefsC.kForeground, val).apply();
    }

    @Override
    public long getLastUpdateInterval() {
        // Falls back to IntervalDefaults.lastUpdateInterval, which is 3,600,000 ms.
        return preferences.getLong(PrefsC.kLastUpdateInterval, IntervalDefaults.lastUpdateInterval);
    }

    @Override
    public void setLastUpdateInterval(long interval) {
        // Unlike the other long setters, this one stores the argument as given, so zero or a
        // negative value is kept and not replaced by the default.
        preferences.edit()
                .putLong(PrefsC.kLastUpdateInterval, interval)
                .apply();
    }

    @Override
    public float getLastUpdateThreshold() {
        // Returns 5000.0f when nothing is stored; the setter below stores any float without a
        // range check.
        return preferences.getFloat(PrefsC.kLastUpdateThreshold, 5000.0f);
    }

    @Override
    public void setLastUpdateThreshold(float threshold) {
        preferences.edit()
                .putFloat(PrefsC.kLastUpdateThreshold, threshold)
                .apply();
    }

    @Override
    public Location getWakeupGeofenceCenter() {
        // SharedPreferences has no double type, so each coordinate is kept as the raw 64-bit
        // pattern from doubleToLongBits. A missing key yields 0L, which longBitsToDouble turns
        // into 0.0.
        Double lat = Double.longBitsToDouble(preferences.getLong(PrefsC.kWakeupFenceLatitude, 0));
        Double lon = Double.longBitsToDouble(preferences.getLong(PrefsC.kWakeupFenceLongitude, 0));

        // The pair 0.0/0.0 also marks "no center", as written by setWakeupGeofenceCenter(null). A
        // center stored at exactly latitude 0 and longitude 0 therefore also reads back as null,
        // and -0.0 counts as equal to 0.0 here too.
        if (lat == 0.0 && lon == 0.0)
            return null;

        // Only latitude and longitude are restored; other Location fields such as accuracy and
        // time keep their defaults.
        Location location = new Location("Seltetro");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Override
    public void setWakeupGeofenceCenter(Location location) {
        if (location != null) {
            // Both coordinates go through one editor, so they are applied together and a reader
            // never sees one new value with one old one.
            preferences.edit()
                    .putLong(PrefsC.kWakeupFenceLatitude, Double.doubleToLongBits(location.getLatitude()))
                    .putLong(PrefsC.kWakeupFenceLongitude, Double.doubleToLongBits(location.getLongitude()))
                    .apply();
        } else {
            // Clearing writes zero bits instead of removing the keys, which the getter reads as
            // absent. The radius key is left as it was.
            preferences.edit()
                    .putLong(PrefsC.kWakeupFenceLatitude, 0)
                    .putLong(PrefsC.kWakeupFenceLongitude, 0)
                    .apply();
        }
    }

    @Override
    public float getWakeupGeofenceRadius() {
        // Defaults to 0 when unset, and the setter accepts any value, including zero or negative
        // ones.
        return preferences.getFloat(PrefsC.kWakeupFenceRadius, 0);
    }

    @Override
    public void setWakeupGeofenceRadius(float radius) {
        preferences.edit().putFloat(PrefsC.kWakeupFenceRadius, radius).apply();
    }

    @Override
    public DetectedActivityData getGeoMotionData() {
        // Both parts default to 0 when never written, so an unset store yields
        // DetectedActivityData(0, 0) and not null.
        int type = preferences.getInt(PrefsC.kGeoDataType, 0);
        int confidence = preferences.getInt(PrefsC.kGeoDataConfidence, 0);

        return new DetectedActivityData(type, confidence);
    }

    @Override
    public void setGeoMotionData(int type, int confidence) {
        preferences.edit()
                .putInt(PrefsC.kGeoDataType, type)
                .putInt(PrefsC.kGeoDataConfidence, confidence)
                .apply();
    }

    @Override
    public String getCustomId() {
        // Returns null when no id is stored; storing null through setCustomId also leaves this
        // returning null.
        return preferences.getString(PrefsC.kCustomId, null);
    }

    @Override
    public void setCustomId(String customId) {
        preferences.edit().putString(PrefsC.kCustomId, customId).apply();
    }

    @Override
    public boolean isStopped() {
        return preferences.getBoolean(PrefsC.kStopped, false);
    }

    @Override
    public void setStopped(boolean val) {
        preferences.edit().putBoolean(PrefsC.kStopped, val).apply();
    }

    @Override
    public boolean isForegroundOnly() {
        return preferences.getBoolean(PrefsC.kForegroundOnly, false);
    }

    @Override
    public void setForegroundOnly(boolean val) {
        preferences.edit().putBoolean(PrefsC.kForegroundOnly, val).apply();
    }

    @Override
    public boolean isCrashReportingEnabled() {
        // Crash reporting and the barometer default to enabled, while the stopped, foreground and
        // foreground-only flags default to false.
        return preferences.getBoolean(PrefsC.kCrashReportingEnabled, true);
    }

    @Override
    public void setCrashReportingEnabled(boolean val) {
        preferences.edit().putBoolean(PrefsC.kCrashReportingEnabled, val).apply();
    }

    @Override
    public long getLocationUpdateInterval() {
        return preferences.getLong(PrefsC.kLocationUpdateInterval, IntervalDefaults.locationUpdateInterval);
    }

    @Override
    public void setLocationUpdateInterval(long interval) {
        // A zero or negative interval is replaced by the default before it is stored, so
        // setLocationUpdateInterval(-1) saves 300,000 ms. The other interval, TTL and delay
        // setters below use the same guard.
        preferences.edit().putLong(PrefsC.kLocationUpdateInterval, interval <= 0 ? IntervalDefaults.locationUpdateInterval : interval).apply();
    }

    @Override
    public long getLocationsUploadInterval() {
        return preferences.getLong(PrefsC.kLocationsUploadInterval, IntervalDefaults.locationsUploadInterval);
    }

    @Override
    public void setLocationsUploadInterval(long interval) {
        preferences.edit().putLong(PrefsC.kLocationsUploadInterval, interval <= 0 ? IntervalDefaults.locationsUploadInterval : interval).apply();
    }

    @Override
    public long getSettingsUpdateInterval() {
        return preferences.getLong(PrefsC.kSettingsUpdateInterval, IntervalDefaults.settingsUpdateInterval);
    }

    @Override
    public void setSettingsUpdateInterval(long interval) {
        preferences.edit().putLong(PrefsC.kSettingsUpdateInterval, interval <= 0 ? IntervalDefaults.settingsUpdateInterval : interval).apply();
    }

    @Override
    public String getRollbarToken() {
        // Returns null when no token has been stored; the setter stores its argument without any
        // check.
        return preferences.getString(PrefsC.kRollbarToken, null);
    }

    @Override
    public void setRollbarToken(String token) {
        preferences.edit().putString(PrefsC.kRollbarToken, token).apply();
    }

    @Override
    public long getDefaultInventoryTtl() {
        return preferences.getLong(PrefsC.kDefaultInventoryTtl, IntervalDefaults.defaultInventoryTtl);
    }

    @Override
    public void setDefaultInventoryTtl(long interval) {
        // For example, setDefaultInventoryTtl(0) stores 1,800,000 ms, the 30-minute default, so
        // any value saved through this setter is positive.
        preferences.edit().putLong(PrefsC.kDefaultInventoryTtl, interval <= 0 ? IntervalDefaults.defaultInventoryTtl : interval).apply();
    }

    @Override
    public long getHitUploadInterval() {
        return preferences.getLong(PrefsC.kHitsUploadInterval, IntervalDefaults.hitUploadInterval);
    }

    @Override
    public void setHitUploadInterval(long interval) {
        preferences.edit().putLong(PrefsC.kHitsUploadInterval, interval <= 0 ? IntervalDefaults.hitUploadInterval : interval).apply();
    }

    @Override
    public boolean isBarometerEnabled() {
        return preferences.getBoolean(PrefsC.kBarometerEnabled, true);
    }

    @Override
    public void setBarometerEnabled(boolean val) {
        preferences.edit().putBoolean(PrefsC.kBarometerEnabled, val).apply();
    }

    @Override
    public long getDefaultGeofenceDwellDelay() {
        return preferences.getLong(PrefsC.kDefaultGeofenceDwellDelay, IntervalDefaults.defaultGeofenceDwellDelay);
    }

    @Override
    public void setDefaultGeofenceDwellDelay(long delay) {
        preferences.edit().putLong(PrefsC.kDefaultGeofenceDwellDelay, delay <= 0 ? IntervalDefaults.defaultGeofenceDwellDelay : delay).apply();
    }

    @Override
    public long getWifiScanInterval() {
        return preferences.getLong(PrefsC.kWifiScanInterval, IntervalDefaults.wifiScanInterval);
    }

    @Override
    public void setWifiScanInterval(long interval) {
        preferences.edit().putLong(PrefsC.kWifiScanInterval, interval <= 0 ? IntervalDefaults.wifiScanInterval : interval).apply();
    }

    @Override
    public long getDefaultWifiDwellDelay() {
        return preferences.getLong(PrefsC.kDefaultWifiDwellDelay, IntervalDefaults.defaultWifiDwellDelay);
    }

    @Override
    public void setDefaultWifiDwellDelay(long delay) {
        preferences.edit().putLong(PrefsC.kDefaultWifiDwellDelay, delay <= 0 ? IntervalDefaults.defaultWifiDwellDelay : delay).apply();
    }

    @Override
    public long getBeaconScanInterval() {
        return preferences.getLong(PrefsC.kBeaconScanInterval, IntervalDefaults.beaconScanInterval);
    }

    @Override
    public void setBeaconScanInterval(long interval) {
        preferences.edit().putLong(PrefsC.kBeaconScanInterval, interval <= 0 ? IntervalDefaults.beaconScanInterval : interval).apply();
    }

    @Override
    public long getBeaconScanDuration() {
        // Defaults to 5,000 ms, far shorter than the 600,000 ms scan interval above it.
        return preferences.getLong(PrefsC.kBeaconScanDuration, IntervalDefaults.beaconScanDuration);
    }

    @Override
    public void setBeaconScanDuration(long duration) {
        preferences.edit().putLong(PrefsC.kBeaconScanDuration, duration <= 0 ? IntervalDefaults.beaconScanDuration : duration).apply();
    }

    @Override
    public long getBeaconScanReportDelay() {
        return preferences.getLong(PrefsC.kBeaconScanReportDelay, IntervalDefaults.beaconScanReportDelay);
    }

    @Override
    public void setBeaconScanReportDelay(long delay) {
        preferences.edit().putLong(PrefsC.kBeaconScanReportDelay, delay <= 0 ? IntervalDefaults.beaconScanReportDelay : delay).apply();
    }

    @Override
    public long getDefaultBeaconDwellDelay() {
        return preferences.getLong(PrefsC.kDefaultBeaconDwellDelay, IntervalDefaults.defaultBeaconDwellDelay);
    }

    @Override
    public void setDefaultBeaconDwellDelay(long delay) {
        preferences.edit().putLong(PrefsC.kDefaultBeaconDwellDelay, delay <= 0 ? IntervalDefaults.defaultBeaconDwellDelay : delay).apply();
    }

    @Override
    public long getDefaultBeaconHoverDelay() {
        // Defaults to 10,000 ms, shorter than the 60,000 ms beacon dwell default above.
        return preferences.getLong(PrefsC.kDefaultBeaconHoverDelay, IntervalDefaults.defaultBeaconHoverDelay);
    }

    @Override
    public void setDefaultBeaconHoverDelay(long delay) {
        preferences.edit().putLong(PrefsC.kDefaultBeaconHoverDelay, delay <= 0 ? IntervalDefaults.defaultBeaconHoverDelay : delay).apply();
    }

    @Override
    public float getBeaconNearDistance() {
        // Returns 3.0f when unset, the same value the setter puts in for rejected input.
        return preferences.getFloat(PrefsC.kBeaconNearDistance, 3.0f);
    }

    @Override
    public void setBeaconNearDistance(float distance) {
        // The test is written as !(distance > 0) so that NaN, which fails every comparison, is
        // replaced too. So 0, -2.5f and NaN all store 3.0f, while 1.5f is stored unchanged.
        preferences.edit().putFloat(PrefsC.kBeaconNearDistance, (!(distance > 0) ? 3.0f : distance)).apply();
    }

    /**
     * Holds the SharedPreferences key for each setting, each equal to its own field name. Renaming
     * a string here leaves values saved under the old key unread, and the getter then returns its
     * default.
     */
    private static class PrefsC {
        static final String kLastUpdateInterval = "kLastUpdateInterval";
        static final String kLastUpdateThreshold = "kLastUpdateThreshold";
        static final String kFirstOpen = "kFirstOpen";
        static final String kForeground = "kForeground";
        static final String kWakeupFenceLatitude = "kWakeupFenceLatitude";
        static final String kWakeupFenceLongitude = "kWakeupFenceLongitude";
        static final String kWakeupFenceRadius = "kWakeupFenceRadius";
        static final String kGeoDataType = "kGeoDataType";
        static final String kGeoDataConfidence = "kGeoDataConfidence";
        static final String kCustomId = "kCustomId";
        static final String kStopped = "kStopped";
        static final String kForegroundOnly = "kForegroundOnly";
        static final String kCrashReportingEnabled = "kCrashReportingEnabled";
        static final String kLocationUpdateInterval = "kLocationUpdateInterval";
        static final String kLocationsUploadInterval = "kLocationsUploadInterval";
        static final String kSettingsUpdateInterval = "kSettingsUpdateInterval";
        static final String kRollbarToken = "kRollbarToken";
        static final String kDefaultInventoryTtl = "kDefaultInventoryTtl";
        static final String kHitsUploadInterval = "kHitsUploadInterval";
        static final String kBarometerEnabled = "kBarometerEnabled";
        static final String kDefaultGeofenceDwellDelay = "kDefaultGeofenceDwellDelay";
        static final String kWifiScanInterval = "kWifiScanInterval";
        static final String kDefaultWifiDwellDelay = "kDefaultWifiDwellDelay";
        static final String kBeaconScanInterval = "kBeaconScanInterval";
        static final String kBeaconScanDuration = "kBeaconScanDuration";
        static final String kBeaconScanReportDelay = "kBeaconScanReportDelay";
        static final String kDefaultBeaconDwellDelay = "kDefaultBeaconDwellDelay";
        static final String kDefaultBeaconHoverDelay = "kDefaultBeaconHoverDelay";
        static final String kBeaconNearDistance = "kBeaconNearDistance";
    }
}
