package net.torrerio.utils;

import android.content.Context;

import net.torrerio.domain.NetworkState;

/**
 * Holds a connectivity change while real-time tracking waits for the network to settle.
 */
public class NetworkStateManager {
    private static NetworkStateManager instance;

    public static synchronized NetworkStateManager getInstance() {
        if (instance == null) {
            instance = new NetworkStateManager();
        }
        return instance;
    }

    /**
     * The network has settled: the held change is let go.
     */
    public void release(Context context) {
        NetworkState.networkInfo = null;
    }
}
