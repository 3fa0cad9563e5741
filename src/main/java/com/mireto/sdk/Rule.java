/*
 * Parses one JSON rule into conditions to match, criteria that count matches, and a fallback
 * action, and sets valid only when every part parses. The constructor returns early at the first
 * unsupported or empty part, leaving valid false and the rule partly filled. Missing keys or wrong
 * value types throw JSONException to the caller instead. runFallback runs the action at most once
 * for each rule.
 */
package com.mireto.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rule implements Serializable {
    /**
     * Only RESP_METRICS can be produced, from the "resp_m" key.
     */
    public ModuleType moduleType;
    public List<JsonCondition> conditions = new ArrayList<>();
    public List<Criterion> criteria = new ArrayList<>();
    public Runnable fallback;
    public boolean valid = false;

    public Rule(JSONObject payload) throws JSONException {
        // A v above 1 rejects the rule; 1, 0 and negative values are accepted.
        int version = payload.getInt(RuleField.VERSION);

        if (version > 1) {
            // invalid version
            return;
        }

        moduleType = ModuleType.fromKey(payload.getString(RuleField.MODULE));

        if (moduleType == null) {
            // invalid module type
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid module: ").append(payload.getString(RuleField.MODULE));
            return;
        }

        JSONArray jsonConditionArray = payload.getJSONArray(RuleField.CONDITION_ARRAY);
        JsonCondition jsonCondition;

        // One invalid condition rejects the whole rule; JsonCondition has already reported the
        // error.
        for (int i = 0; i < jsonConditionArray.length(); i++) {
            jsonCondition = new JsonCondition(jsonConditionArray.getJSONObject(i));

            if (!jsonCondition.valid) {
                // Invalid condition
                return;
            } else {
                conditions.add(jsonCondition);
            }
        }

        // A rule needs at least one condition here and at least one criterion below.
        if (conditions.isEmpty()) {
            return;
        }

        JSONArray criterionParamsArray = payload.getJSONArray(RuleField.CRITERION_ARRAY);

        // Criterion constructors throw JSONException when min_i or per_d is missing, and that
        // escapes this constructor.
        for (int i = 0; i < criterionParamsArray.length(); i++) {
            JSONObject criterionParams = criterionParamsArray.getJSONObject(i);
            Criterion criterion;

            // An unknown criterion type gives null here, which rejects the rule.
            Criterion.CriterionType criterionType =
                    Criterion.CriterionType.fromKey(criterionParams.getString(RuleField.CRITERION_TYPE));

            if (criterionType == null) {
                return;
            }

            switch (criterionType) {
                case MIN_COUNT:
                    criterion = new MinCountCriterion(criterionParams);
                    break;
                case PERCENT_OCCURRENCES:
                    criterion = new PercentCriterion(criterionParams);
                    break;
                default:
                    return;
            }

            criteria.add(criterion);
        }

        if (criteria.isEmpty()) {
            return;
        }

        // An unknown fallback key gives null here, which rejects the rule.
        FallbackType fallbackType = FallbackType.fromKey(payload.getString(RuleField.FALLBACK));

        if (fallbackType == null) {
            return;
        }

        switch (fallbackType) {
            case ALERT:
                // The alert keeps the whole rule payload, which it later sends as metrics.
                fallback = new AlertFallback(payload);
                break;
            case BYPASS:
                fallback = new BypassFallback();
                break;
            case BLACKLIST:
            case BLACKLIST_MOBILE:
            case BLACKLIST_WIFI:
                // toListType maps each blacklist kind to its code; for example, "bl_wifi" gives
                // BlacklistType.WIFI, which is 3.
                fallback = new BlacklistFallback(FallbackType.toListType(fallbackType));

                // Every stored condition has p_a, so parseHost decides on the first condition
                // alone; a first condition on any parameter other than host rejects the rule.
                if (!((BlacklistFallback) fallback).parseHost(payload)) {
                    // host blacklisting fallback requires a host... if none supplied, invalid rule.
                    return;
                }
                break;
            default:
                StringBuilder sb = new StringBuilder();
                sb.append("Invalid fallback type: ").append(fallbackType);
                return;
        }

        // Reached only when module, conditions, criteria and fallback have all parsed.
        valid = true;
    }

    /**
     * The lock plus clearing the field make concurrent or repeated calls run the fallback once. If
     * the fallback throws, the field stays set and a later call runs it again.
     */
    public final synchronized void runFallback() {
        if (null != fallback) {
            new Thread(fallback).run();

            // Remove fallback so it doesn't run again
            fallback = null;
        }
    }

    public enum ModuleType {
        RESP_METRICS(RuleField.RESPONSE_MODULE);

        /**
         * Unknown module keys look up to null, which rejects the rule.
         */
        public static final Map<String, ModuleType> BY_KEY = new HashMap<>();

        static {
            for (ModuleType op : EnumSet.allOf(ModuleType.class)) {
                BY_KEY.put(op.key, op);
            }
        }

        public final String key;

        ModuleType(String key) {
            this.key = key;
        }

        public static ModuleType fromKey(String key) {
            return BY_KEY.get(key);
        }
    }

    public enum FallbackType {
        ALERT("alert"),
        BYPASS("bypass"),
        BLACKLIST("bl"),
        BLACKLIST_MOBILE("bl_mobile"),
        BLACKLIST_WIFI("bl_wifi");

        public static final Map<String, FallbackType> BY_KEY = new HashMap<>();

        static {
            for (FallbackType op : EnumSet.allOf(FallbackType.class)) {
                BY_KEY.put(op.key, op);
            }
        }

        public final String key;

        FallbackType(String key) {
            this.key = key;
        }

        public static FallbackType fromKey(String key) {
            return BY_KEY.get(key);
        }

        /**
         * Returns 0 for ALERT and BYPASS; BlacklistFallback.run treats 0 as nothing to blacklist.
         */
        public static int toListType(FallbackType type) {
            switch (type) {
                case BLACKLIST:
                    return ProxyRouter.BlacklistType.GENERAL;
                case BLACKLIST_MOBILE:
                    return ProxyRouter.BlacklistType.MOBILE;
                case BLACKLIST_WIFI:
                    return ProxyRouter.BlacklistType.WIFI;
            }

            return 0;
        }
    }

    /**
     * JSON key names of a rule payload; BlacklistFallback reads the "cond" array directly under
     * the same name.
     */
    final static class RuleField {
        protected final static String VERSION = "v";
        protected final static String MODULE = "m";
        protected final static String RESPONSE_MODULE = "resp_m";
        protected final static String CONDITION_ARRAY = "cond";
        protected final static String CRITERION_ARRAY = "crit";
        protected final static String CRITERION_TYPE = "t";
        protected final static String FALLBACK = "f";
    }
}
