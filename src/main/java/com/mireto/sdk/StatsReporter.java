package com.mireto.sdk;

import org.json.JSONObject;

/**
 * Collects response metrics (RESP_TIME) from RequestTracker and from the native proxy, applies
 * the config's rules to each one, and sends them in batches of maxSize. Unsent metrics are kept
 * in the cache directory like the other stores.
 */
public final class StatsReporter extends MetricsStore {
    public final CFMobileSdk sdk;

    public StatsReporter(CFMobileSdk sdk) {
        super(sdk.context, sdk.clientKey, "com.neumob.NMResponseMetricsFile.ser", "requests",
                100, MetricsSender.MetricType.RESP_TIME);
        this.sdk = sdk;
    }

    /**
     * Restores the metrics stored by an earlier session and sends them.
     */
    public static StatsReporter create(CFMobileSdk sdk) {
        StatsReporter reporter = new StatsReporter(sdk);
        reporter.loadFromDisk();
        return reporter;
    }

    public final synchronized void record(Metric metric) {
        JSONObject values = metric.toJson();
        ProxyConfig config = sdk.config;
        if (values != null && config != null && config.rules != null) {
            for (Rule rule : config.rules) {
                applyRule(rule, values);
            }
        }

        recordMetric(metric);
        if (metrics.size() >= maxSize) {
            sendMetrics();
        }
    }

    /**
     * A request that meets every condition is a hit for each criterion, any other a miss. A
     * failed condition marked i_cnt leaves the request out of the count. Once every criterion
     * is triggered the rule's fallback runs (only once).
     */
    public static void applyRule(Rule rule, JSONObject values) {
        if (!rule.valid) {
            return;
        }

        boolean hit = true;
        for (JsonCondition condition : rule.conditions) {
            if (!matches(condition, values)) {
                if (condition.ignoreCount) {
                    return;
                }
                hit = false;
            }
        }

        boolean triggered = true;
        for (Criterion criterion : rule.criteria) {
            if (hit) {
                criterion.recordHit();
            } else {
                criterion.recordMiss();
            }
            triggered = triggered && criterion.isTriggered();
        }

        if (triggered) {
            rule.runFallback();
        }
    }

    /**
     * Compares the metric value named p_a with the condition's constant, or with the metric value
     * named p_b. A missing value or a value of the wrong type never matches.
     */
    public static boolean matches(JsonCondition condition, JSONObject values) {
        Object left = values.opt(condition.paramName);
        Object right = condition.compareParam != null ? values.opt(condition.compareParam) : condition.value;
        if (left == null || right == null) {
            return false;
        }

        int result;
        switch (condition.valueType) {
            case STRING:
                if (condition.caseMode == JsonCondition.CaseMode.SENSITIVE) {
                    result = left.toString().compareTo(right.toString());
                } else {
                    result = left.toString().compareToIgnoreCase(right.toString());
                }
                break;
            case BOOLEAN:
                if (!(left instanceof Boolean) || !(right instanceof Boolean)) {
                    return false;
                }
                result = Boolean.compare((Boolean) left, (Boolean) right);
                break;
            default:
                if (!(left instanceof Number) || !(right instanceof Number)) {
                    return false;
                }
                result = Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }

        switch (condition.operator) {
            case EQUALS:
                return result == 0;
            case NOT_EQUALS:
                return result != 0;
            case GREATER_THAN:
                return result > 0;
            case GREATER_THAN_OR_EQUAL_TO:
                return result >= 0;
            case LESS_THAN:
                return result < 0;
            case LESS_THAN_OR_EQUAL_TO:
                return result <= 0;
        }
        return false;
    }
}
