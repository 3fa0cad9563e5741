package net.torrerio.manager;

import android.app.AlarmManager;

/**
 * What the SDK collects and reports. Everything is off until a setting turns it on.
 */
public class ConfigManager {
    private static ConfigManager instance;

    /** Milliseconds before a host that is not on top tries to start the SDK again. */
    public long restartDelay = AlarmManager.INTERVAL_HOUR;

    public boolean sendDeviceIdentifiers;
    public boolean locationDetailsEnabled;
    public boolean resourceStatsEnabled;
    public boolean packageTrackingEnabled;
    public boolean realtimeTrackingEnabled;
    public boolean wifiApStateEnabled;
    public boolean wifiStateEnabled;
    public boolean bluetoothEnabled;
    public boolean ringerModeEnabled;
    public boolean airplaneModeEnabled;
    public boolean locationEnabled;
    public boolean headsetPlugEnabled;
    public boolean storageLowEnabled;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
}
