package com.mireto.sdk;

/**
 * Receives the request metrics the native proxy reports through CProxyJNI.reportMetrics. The
 * arrays hold at least 7 (start), 8 (net), 6 (stats) and 12 (tls) entries.
 */
public interface MetricsListener {

    void onMetrics(String host, String node, int mobile, int numLoaded, long[] start, long[] net,
                   long[] stats, long[] tls, String wpad);
}
