package net.torrerio.utils;

import android.net.ConnectivityManager;

import net.torrerio.domain.NetworkState;

/**
 * The kind of data connection, from the last connectivity broadcast.
 */
public class NetworkTypeDetector {

    public enum ConnectionType {
        NONE,
        MOBILE,
        WIFI,
        OTHER
    }

    public static ConnectionType getConnectionType() {
        if (!NetworkState.isConnected) {
            return ConnectionType.NONE;
        }
        switch (NetworkState.networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            default:
                return ConnectionType.OTHER;
        }
    }
}
