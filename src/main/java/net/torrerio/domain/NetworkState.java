package net.torrerio.domain;

import android.net.NetworkInfo;

/**
 * The data connection as last broadcast (ConnectivityReceiver).
 */
public class NetworkState {
    public static boolean isConnected;
    public static boolean isRoaming;
    /** ConnectivityManager.TYPE_* of the connection, -1 before the first broadcast. */
    public static int networkType = -1;
    public static NetworkInfo networkInfo;
}
