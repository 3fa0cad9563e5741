/*
 * Stores exception metrics: up to 50, saved in their own cache file and sent under the
 * "exceptions" key as the EXCEPTION type. Each exception becomes an ExceptionMetric whose ID
 * hashes the reporting class, the method, the line and the exception type, and repeats of the same
 * ID raise the count on the first entry instead of adding new ones.
 */
package com.mireto.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Collects exception metrics and sends them to server.
 * Identical exceptions are grouped and counted.
 */
public class ExceptionMetricsStore extends MetricsStore {
    /**
     * Maps computeId to the same object held in metrics, so increasing the count here also changes
     * the entry that gets sent.
     */
    final Map<Integer, ExceptionMetric> exceptions = new HashMap<>();   // Group exceptions

    public ExceptionMetricsStore(Context context, String key) {
        super(context, key, "com.neumob.NMExceptionsFile.ser", "exceptions",
                50, MetricsSender.MetricType.EXCEPTION);
    }

    @Override
    public final synchronized void addMetric(Metric metric) {
        // Metrics of any other type are dropped without notice.
        if (metric instanceof ExceptionMetric) {
            ExceptionMetric nm = (ExceptionMetric)metric;
            int id = nm.computeId();
            if (!exceptions.containsKey(id)) {
                exceptions.put(id, nm);
                metrics.add(metric);
            } else {
                // Later copies add only to the count; their messages are not kept.
                exceptions.get(id).count++;
            }
        }
    }

    public static final class ExceptionMetric extends Metric {
        String className = "";
        String method = "?";
        int line = -1;
        int count = 1;
        String exceptionClass = "";
        String message = "";

        public ExceptionMetric(Class c, Exception e) {
            className = c.getName();
            exceptionClass = e.getClass().getSimpleName();
            message = e.getMessage();

            // Scans from the top of the stack for the first frame of the reporting class; if none
            // matches, method stays "?" and line stays -1.
            StackTraceElement[] list = e.getStackTrace();
            for (StackTraceElement s : list) {
                if (s.getClassName().equals(className)) {
                    method = s.getMethodName();
                    line = s.getLineNumber();
                    return;
                }
            }
        }

        public final int computeId() {
            // The message is not part of the ID, so two exceptions of the same type at the same
            // place with different messages count as one.
            return (className + method + line + exceptionClass).hashCode();
        }

        @Override
        public final JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", computeId());
                obj.put("count", count);
                obj.put("class", className);
                obj.put("method", method);
                obj.put("line", line);
                obj.put("e_class", exceptionClass);
                obj.put("e_msg", message);
                return obj;
            } catch (Exception ignored) {
                // A null result is skipped by sendMetrics when it builds a list.
                return null;
            }
        }
    }
}
