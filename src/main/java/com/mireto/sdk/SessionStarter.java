package com.mireto.sdk;

import com.mireto.cproxy.CProxyJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for the request metrics of the native proxy, set once per process by
 * CFMobileSdk.startSession. Each report becomes a response metric for the StatsReporter.
 */
public final class SessionStarter implements MetricsListener {
    public final ProxyConfig config;
    public final String clientKey;
    public final String appVersion;
    public final ConfigFetcher configFetcher;
    public final CProxyJNI proxy;

    public SessionStarter(ProxyConfig config, String clientKey, String appVersion, ConfigFetcher configFetcher, CProxyJNI proxy) {
        this.config = config;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.configFetcher = configFetcher;
        this.proxy = proxy;
    }

    /**
     * CProxyJNI.reportMetrics passes native reports on to the listener only while debugLogging
     * is set.
     */
    public final void start() {
        proxy.debugLogging = true;
    }

    @Override
    public final void onMetrics(String host, String node, int mobile, int numLoaded, long[] start, long[] net,
                                long[] stats, long[] tls, String wpad) {
        try {
            StatsReporter reporter = CFMobileSdk.getInstance().statsReporter;
            if (reporter == null) {
                return;
            }
            JSONObject values = new JSONObject();
            values.put("src", 0);
            values.put("host", host);
            values.put("url", node);
            values.put("method", mobile);
            values.put("num_loaded", numLoaded);
            values.put("tm", toJson(start));
            values.put("tr", toJson(net));
            values.put("status", toJson(stats));
            values.put("ssl", toJson(tls));
            values.put("wpad", wpad);
            values.put("app_ver", appVersion);
            reporter.record(new NativeMetric(values.toString()));
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(SessionStarter.class, e);
        }
    }

    public static JSONArray toJson(long[] values) {
        JSONArray array = new JSONArray();
        for (long value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * One native report. It is kept as JSON text so that it can be stored with the other metrics.
     */
    public static final class NativeMetric extends Metric {
        public final String json;

        public NativeMetric(String json) {
            this.json = json;
        }

        @Override
        public final JSONObject toJson() {
            try {
                return new JSONObject(json);
            } catch (JSONException ignored) {
                return null;
            }
        }
    }
}
