/*
 * Defines the counter contract that a rule's criteria follow: hits and misses are recorded, and
 * isTriggered reports whether the threshold has been reached. CriterionType maps the key of a
 * criterion payload to one of two kinds.
 */
package com.mireto.sdk;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface Criterion {
    /**
     * Records a hit.
     */
    void recordHit();

    /**
     * Records a miss.
     */
    void recordMiss();

    /**
     * @return whether this criterion has been met
     */
    boolean isTriggered();

    enum CriterionType {
        MIN_COUNT("min_cnt"),
        PERCENT_OCCURRENCES("per");

        /**
         * Filled once when the enum loads, so fromKey is an exact, case-sensitive lookup that
         * gives null for any other key.
         */
        public static final Map<String, CriterionType> BY_KEY = new HashMap<>();

        static {
            for (CriterionType op : EnumSet.allOf(CriterionType.class)) {
                BY_KEY.put(op.key, op);
            }
        }

        public final String key;

        CriterionType(String key) {
            this.key = key;
        }

        public static CriterionType fromKey(String key) {
            return BY_KEY.get(key);
        }
    }
}
