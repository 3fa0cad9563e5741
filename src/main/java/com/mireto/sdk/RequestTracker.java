package com.mireto.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Records one request made through a tracking connection or the OkHttp interceptor, and hands it
 * to the SDK's StatsReporter as a response metric when finished. finish may be called many times;
 * only the first call reports.
 */
public final class RequestTracker extends Metric {
    public transient CFMobileSdk sdk;
    public transient HttpURLConnection connection = null;
    // which client made the request: 1 OkHttp, 2 HttpURLConnection
    public final int type;
    public final String requestData;
    public boolean tracked = false;
    public String url = null;
    public String host = null;
    public String ray = null;
    public String cacheStatus = null;
    public int code = -1;
    public int method = 0;
    public boolean proxy = false;
    public String error = null;
    // size of the response headers
    public int responseBytes = 0;
    public long bytes = 0;
    public long requestBytes = 0;
    public long startTime;
    public long endTime = -1;
    public boolean finished = false;

    public RequestTracker(CFMobileSdk sdk, int type, String requestData) {
        this.sdk = sdk;
        this.type = type;
        this.requestData = requestData;
        this.startTime = SyncedClock.getTime(true);
    }

    public final void setUrl(URL url) {
        this.url = url.toString();
        this.host = url.getHost();
    }

    /**
     * Keeps the first connection; later calls change nothing.
     */
    public final void attach(HttpURLConnection connection) {
        if (this.connection == null) {
            this.connection = connection;
        }
    }

    public final void recordFailure(IOException exception) {
        this.error = exception.getClass().getSimpleName();
    }

    /**
     * method is the CF-CPX-Method header value for proxied requests and 1 for direct ones.
     */
    public final void recordResponse(String ray, String cacheStatus, int code, int method, boolean proxy) {
        this.ray = ray;
        this.cacheStatus = cacheStatus;
        this.code = code;
        this.method = method;
        this.proxy = proxy;
    }

    public final void addBytes(int count) {
        this.bytes += count;
    }

    public final void finish() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            endTime = SyncedClock.getTime(true);
        }
        try {
            StatsReporter reporter = sdk != null ? sdk.statsReporter : null;
            if (reporter != null) {
                reporter.record(this);
            }
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(RequestTracker.class, e);
        }
    }

    /**
     * These keys are also the parameter names that rule conditions (p_a, p_b) compare.
     */
    @Override
    public final JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("src", type);
            obj.put("data", requestData);
            obj.put("tracked", tracked);
            obj.put("url", url);
            obj.put("host", host);
            obj.put("code", code);
            obj.put("ray", ray);
            obj.put("cache", cacheStatus);
            obj.put("method", method);
            obj.put("proxy", proxy);
            obj.put("error", error);
            obj.put("hdr_bytes", responseBytes);
            obj.put("bytes", bytes);
            obj.put("req_bytes", requestBytes);
            obj.put("start", startTime);
            obj.put("time", endTime >= 0 ? endTime - startTime : -1);
            return obj;
        } catch (Exception ignored) {
            return null;
        }
    }
}
