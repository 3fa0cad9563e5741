package com.mireto.sdk;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Scheduled by CFMobileSdk with the config's refreshDelay and refreshInterval. While the SDK is
 * accelerating and the device is online, it requests refreshUrl + path for each refresh path,
 * through the SDK's routing, and discards the responses.
 */
public final class PeriodicRefreshTask implements Runnable {
    public final ProxyConfig config;
    public final Context context;
    public final CFMobileSdk sdk;

    public PeriodicRefreshTask(ProxyConfig config, Context context, CFMobileSdk sdk) {
        this.config = config;
        this.context = context;
        this.sdk = sdk;
    }

    @Override
    public final void run() {
        try {
            if (!sdk.isAccelerated() || !NetworkUtils.isConnected(context)) {
                return;
            }
            for (String path : config.refreshPaths) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(config.refreshUrl + path).openConnection();
                    connection.setConnectTimeout(SdkConfig.getConnectTimeout());
                    connection.setReadTimeout(SdkConfig.getReadTimeout());
                    connection.setUseCaches(false);
                    connection.getResponseCode();
                } catch (java.io.IOException e) {
                    SdkLogger.logDebug(CFMobileSdk.LOG_TAG, "Refresh request failed for " + path);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            // An exception escaping run() would cancel the schedule.
            sdk.reportError(PeriodicRefreshTask.class, e);
        }
    }
}
