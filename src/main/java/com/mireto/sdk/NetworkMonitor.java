package com.mireto.sdk;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * Current connection type, read by ProxyRouter to pick the Wi-Fi or the mobile blacklist.
 * NetworkChangeReceiver updates it on every connectivity change.
 */
public final class NetworkMonitor {
    public volatile NetworkUtils.NetworkType connectionType = NetworkUtils.NetworkType.NONE;

    public NetworkMonitor(Context context) {
        update(context);
    }

    public final void update(Context context) {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo2(context);
        connectionType = info == null ? NetworkUtils.NetworkType.NONE : NetworkUtils.NetworkType.fromCode(info.getType());
    }
}
