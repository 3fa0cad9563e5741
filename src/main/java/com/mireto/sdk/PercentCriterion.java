package com.mireto.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PercentCriterion implements Criterion, Serializable {
    public double minPercent;
    public double hitCount;
    public double totalCount;

    /**
     * Constructs a PercentCriterion from the payload.
     *
     * @param payload The payload that defines this
     * @throws JSONException if the expected keys are not in the JSONObject
     */
    public PercentCriterion(JSONObject payload) throws JSONException {
        minPercent = payload.getDouble("per_d");
    }

    public final void recordHit() {
        ++hitCount;
        ++totalCount;
    }

    public final void recordMiss() {
        ++totalCount;
    }

    /**
     * minPercent is compared against a ratio from 0 to 1. For example, 3 hits out of 4 gives 0.75,
     * so a per_d of 0.5 triggers. Nothing triggers before the first record.
     */
    public final boolean isTriggered() {
        return (totalCount > 0 && ((hitCount / totalCount) >= minPercent));
    }
}
