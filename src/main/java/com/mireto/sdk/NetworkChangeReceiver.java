package com.mireto.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mireto.cproxy.CProxyJNI;

/**
 * Registered by CFMobileSdk.startMonitoring for android.net.conn.CONNECTIVITY_CHANGE. Passes the
 * new network to the router and to the native proxy, and has the proxy checked again once the
 * device is back online. healthCheck is null when acceleration is disabled by the config.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    public final CProxyJNI proxy;
    public final ConfigFetcher configFetcher;
    public final HealthChecker healthCheck;
    public final ProxyRouter router;

    public NetworkChangeReceiver(CProxyJNI proxy, ConfigFetcher configFetcher, HealthChecker healthCheck, ProxyRouter router) {
        this.proxy = proxy;
        this.configFetcher = configFetcher;
        this.healthCheck = healthCheck;
        this.router = router;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (router != null && router.networkState != null) {
                router.networkState.update(context);
            }

            NetworkInfo info = NetworkUtils.getActiveNetworkInfo2(context);
            if (info == null) {
                CProxyJNI.setDeviceInfo(NetworkUtils.NetworkType.NONE.code, 0, 0, 0);
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            CProxyJNI.setDeviceInfo(info.getType(), info.getSubtype(), info.isRoaming() ? 1 : 0,
                    cm != null && cm.isActiveNetworkMetered() ? 1 : 0);

            if (info.isConnected() && proxy.connected && healthCheck != null) {
                healthCheck.start2(null);
            }
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(NetworkChangeReceiver.class, e);
        }
    }
}
