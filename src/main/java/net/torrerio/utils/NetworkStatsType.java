package net.torrerio.utils;

import android.net.ConnectivityManager;

/**
 * The networks whose traffic can be asked for, with the ConnectivityManager type of each.
 */
public enum NetworkStatsType {
    MOBILE(ConnectivityManager.TYPE_MOBILE),
    WIFI(ConnectivityManager.TYPE_WIFI);

    private final int networkType;

    NetworkStatsType(int networkType) {
        this.networkType = networkType;
    }

    public int getNetworkType() {
        return networkType;
    }
}
