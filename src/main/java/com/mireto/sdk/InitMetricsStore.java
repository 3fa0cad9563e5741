/*
 * Stores initialization failures: keeps at most 5, saved in their own cache file and sent under
 * "init_exception" as the INIT_FAILURE type. Each InitMetric carries a message and the numeric
 * code of an InitErrorType.
 */
package com.mireto.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects initialization metrics.
 * Recent initialization stats are sent to server and persisted to file.
 */
public class InitMetricsStore extends MetricsStore {

    public enum InitErrorType {
        UNKNOWN(0),
        INVALID_CONFIGURATION(1),
        API_FETCH_FAILURE(2),
        CPX_INIT_ERROR(3),
        RESET_CALLED(4),
        SETUP_FAILURE(5),
        ACTIVITY_LIFECYCLE_EXCEPTION(6);

        /**
         * This code, not the ordinal, is sent as "t", so any constant added must keep the existing
         * numbers.
         */
        public final int code;
        InitErrorType(int c) {
            code = c;
        }
    }

    public InitMetricsStore(Context context, String key) {
        super(context, key, "com.neumob.NMInitMetricsFile.ser", "init_exception",
                5, MetricsSender.MetricType.INIT_FAILURE);
    }

    public static final class InitMetric extends Metric {
        String message = "";
        int errorCode = 0;

        public InitMetric(String message, int code) {
            // A null message is stored as "?".
            this.message = message != null ? message : "?";
            errorCode = code;
        }

        @Override
        public final JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("msg", message);
                obj.put("t", errorCode);
                return obj;
            } catch (JSONException ignored) {
                return null;
            }
        }
    }
}
