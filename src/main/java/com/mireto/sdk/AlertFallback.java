/*
 * Serves as the fallback action that reports a rule firing. run sends the stored rule payload as
 * an ALERT metric, tagged with the SDK's client key, by running a MetricsSender directly on the
 * calling thread. When the payload is null, nothing is sent; this includes after deserialization,
 * since the field is transient.
 */
package com.mireto.sdk;

import java.io.Serializable;

import org.json.JSONObject;

public class AlertFallback implements Serializable, Runnable {
    public static final String LOG_TAG = AlertFallback.class.getSimpleName();

    // JSONObject is not Serializable; transient keeps a config holding this rule cacheable.
    public transient JSONObject payload;

    public AlertFallback(JSONObject payload) {
        this.payload = payload;
    }

    public void run() {
        if (null == payload) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Executing alert fallback for: ").append(payload.toString());

        // Send metrics
        new MetricsSender(MetricsSender.MetricType.ALERT,
                CFMobileSdk.getInstance().clientKey,
                payload,
                null,
                null).run();
    }
}
