package com.mireto.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class MinCountCriterion implements Criterion, Serializable {
    public int minCount;
    public int hitCount = 0;

    /**
     * Constructs a MinCountCriterion from the payload.
     *
     * @param payload The payload that defines this criterion.
     * @throws JSONException if the expected keys are not in the JSONObject
     */
    public MinCountCriterion(JSONObject payload) throws JSONException {
        minCount = payload.getInt("min_i");
    }

    public final void recordHit() {
        ++hitCount;
    }

    public final void recordMiss() {
    }

    /**
     * Misses never count. The hitCount > 0 check stops a min_i of zero or less from triggering
     * before the first hit. With min_i 3, it triggers from the third hit on.
     */
    public final boolean isTriggered() {
        return (hitCount > 0 && hitCount >= minCount);
    }
}
