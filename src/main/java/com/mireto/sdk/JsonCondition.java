/*
 * Parses one rule condition from JSON: a parameter name and type, a comparison target that is
 * either another parameter or a literal, an operator, and an optional case mode. Any missing or
 * inconsistent piece makes the constructor report a JSONException to the SDK and leave valid
 * false, so callers must check valid instead of catching. The nested enums map short JSON keys to
 * constants and return null for unknown keys.
 */
package com.mireto.sdk;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCondition implements Serializable {
    public String paramName;
    public CaseMode caseMode = CaseMode.INSENSITIVE;
    /**
     * Set only for a literal target. compareParam is set only when comparing against another
     * parameter, so a valid condition has exactly one of the two non-null.
     */
    public Object value;
    public Operator operator;
    public String compareParam;
    public boolean ignoreCount = false;
    public boolean valid = false;
    public ValueType valueType;

    /**
     * hashCode of the payload's JSON text, taken after i_cnt has been handled.
     */
    public int hash;

    public JsonCondition(JSONObject payload) {
        try {
            JSONException jsonError = new JSONException("Invalid jsonCondition " + payload.toString());

            this.paramName = payload.getString("p_a");
            valueType = ValueType.fromKey(payload.getString("p_a_t"));
            ValueType comparatorType;

            // The first key present wins, in the order p_b, str, num_i, num_d, bool. For example,
            // {"p_a":"host","p_a_t":"str","str":"a.com","op":"eq"} stores value "a.com", gives
            // both types STRING and operator EQUALS, keeps the INSENSITIVE default, and ends
            // valid.
            if (payload.has("p_b")) {
                this.compareParam = payload.getString("p_b");
                comparatorType = ValueType.fromKey(payload.getString("p_b_t"));
            } else if (payload.has("str")) {
                this.value = payload.getString("str");
                comparatorType = ValueType.fromKey("str");
            } else if (payload.has("num_i")) {
                this.value = payload.getInt("num_i");
                comparatorType = ValueType.fromKey("num_i");
            } else if (payload.has("num_d")) {
                this.value = payload.getDouble("num_d");
                comparatorType = ValueType.fromKey("num_d");
            } else if (payload.has("bool")) {
                this.value = payload.getBoolean("bool");
                comparatorType = ValueType.fromKey("bool");
            } else {
                throw jsonError;
            }

            // The parameter's declared type must equal the target's type, so an int parameter
            // compared with a num_d literal is rejected.
            if (valueType != comparatorType) {
                throw jsonError;
            }

            this.operator = Operator.fromKey(payload.getString("op"));
            if (this.operator == null) {
                throw jsonError;
            }

            // An absent or empty case key keeps INSENSITIVE; any other unknown value rejects the
            // condition.
            String caseVal = payload.optString("case", null);
            if ((caseVal != null) && (caseVal.length() > 0)) {
                this.caseMode = CaseMode.fromKey(caseVal);
                if (this.caseMode == null) {
                    throw jsonError;
                }
            }

            this.ignoreCount = payload.optBoolean("i_cnt", false);

            // Removing a true i_cnt before hashing keeps that flag out of the hash. This changes
            // the JSONObject the caller passed in.
            if (ignoreCount) {
                payload.remove("i_cnt");
            }

            this.hash = payload.toString().hashCode();
            valid = true;
        } catch (JSONException e) {
            // Returns normally after reporting, leaving valid false. Fields set before the failure
            // keep their values.
            CFMobileSdk.getInstance().reportError(JsonCondition.class, e);
        }
    }

    public enum Operator {
        EQUALS("eq"),
        NOT_EQUALS("neq"),
        GREATER_THAN("gt"),
        GREATER_THAN_OR_EQUAL_TO("gte"),
        LESS_THAN("lt"),
        LESS_THAN_OR_EQUAL_TO("lte");

        /**
         * Built once when the enum loads; lookups are exact, case-sensitive matches on symbol, and
         * unknown symbols give null.
         */
        public static final Map<String, Operator> BY_KEY = new HashMap<>();

        static {
            for (Operator op : EnumSet.allOf(Operator.class)) {
                BY_KEY.put(op.symbol, op);
            }
        }

        public final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        public static Operator fromKey(String key) {
            return BY_KEY.get(key);
        }
    }

    public enum ValueType {
        BOOLEAN("bool"),
        STRING("str"),
        INT("num_i"),
        DOUBLE("num_d");

        public static final Map<String, ValueType> BY_KEY = new HashMap<>();

        static {
            for (ValueType op : EnumSet.allOf(ValueType.class)) {
                BY_KEY.put(op.key, op);
            }
        }

        public final String key;

        ValueType(String key) {
            this.key = key;
        }

        public static ValueType fromKey(String key) {
            return BY_KEY.get(key);
        }
    }

    public enum CaseMode {
        INSENSITIVE("c_i"),
        SENSITIVE("c_s");

        public static final Map<String, CaseMode> BY_KEY = new HashMap<>();

        static {
            for (CaseMode op : EnumSet.allOf(CaseMode.class)) {
                BY_KEY.put(op.key, op);
            }
        }

        public final String key;

        CaseMode(String key) {
            this.key = key;
        }

        public static CaseMode fromKey(String key) {
            return BY_KEY.get(key);
        }
    }
}
