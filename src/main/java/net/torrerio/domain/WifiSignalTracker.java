package net.torrerio.domain;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi signal strength (RSSI, dBm) during real-time tracking.
 */
public class WifiSignalTracker {
    private static WifiSignalTracker instance;
    private static int rssi;

    public static synchronized WifiSignalTracker getInstance() {
        if (instance == null) {
            instance = new WifiSignalTracker();
        }
        return instance;
    }

    public static void updateRssi(int newRssi) {
        rssi = newRssi;
    }

    /**
     * Takes the current signal strength from the Wi-Fi connection.
     */
    public void initialize(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            rssi = wifiManager.getConnectionInfo().getRssi();
        }
    }
}
