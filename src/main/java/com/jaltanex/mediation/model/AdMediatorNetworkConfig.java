/*
 * Parses one network's settings from JSON in the constructor: a key mapped through
 * AdNetwork.nameToKey, init ids, flags, a request cap and a nested FpConfig. Any exception is
 * printed and stops parsing, so the fields after the failing read keep their initial values.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.AdNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMediatorNetworkConfig {


    public String network;
    public String[] initIds;
    public boolean forceInit;
    public int maxRequest;
    public FpConfig fpConfig;
    public boolean googleCertified = true;

    public class FpConfig {
        public int placementCount;
        public boolean enabled;

        public FpConfig(JSONObject jsonObject) {
            // A null object leaves enabled false and placementCount 0, unlike the default of 3
            // used when only the key is absent.
            if (jsonObject == null) {
                return;
            }

            try {
                this.enabled = jsonObject.optBoolean("enabled", false);
                this.placementCount = jsonObject.optInt("placementCount", 3);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public AdMediatorNetworkConfig(JSONObject jsonObject) {
        try {
            this.network = AdNetwork.nameToKey(jsonObject.optString("network", ""));
            JSONArray jsonArrayInitIds = jsonObject.optJSONArray("initIds");
            // initIds stays null when the key is missing or the array is empty.
            if (jsonArrayInitIds != null && jsonArrayInitIds.length() > 0) {
                this.initIds = new String[jsonArrayInitIds.length()];
                for (int i = 0; i < jsonArrayInitIds.length(); i++) {
                    this.initIds[i] = jsonArrayInitIds.getString(i);
                }
            }
            this.forceInit = jsonObject.optBoolean("forceInit", false);
            jsonObject.optInt("initDuration", 0);
            // Without a maxRequest key, the cap is 3 for the AM network key and 0 for every other
            // network.
            this.maxRequest = jsonObject.optInt("maxRequest", this.network.equals(AdNetwork.AM.getKey()) ? 3 : 0);
            // optJSONObject returns null for a missing or non-object value, which FpConfig turns
            // into its zero defaults.
            this.fpConfig = new FpConfig(jsonObject.optJSONObject("fpConfig"));
            googleCertified = jsonObject.optBoolean("googleCertified", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
