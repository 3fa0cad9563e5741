/*
 * Per-network configuration parsed from a JSON object: init ids, force-init and certification
 * flags, a request limit, a nested FpConfig and bid config strings. Parsing runs in a single try
 * block. The first exception is printed and swallowed, so every field after it keeps its default.
 * clone gives the copy its own FpConfig and bid array but shares the initIds array.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.AdNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkConfig implements Cloneable {

    public String network;
    public String[] initIds;
    public boolean forceInit;
    public int maxRequest;
    public FpConfig fpConfig;
    public boolean googleCertified = true;
    public boolean gmsRequired;
    public boolean hmsRequired;
    public String[] bidConfigs;

    @Override
    public Object clone() throws CloneNotSupportedException {

        // super.clone is shallow: initIds stays shared between copies, while fpConfig and
        // bidConfigs are replaced below. This line dereferences fpConfig, so clone throws when
        // parsing stopped before fpConfig was assigned.
        NetworkConfig clone = (NetworkConfig) super.clone();

        clone.fpConfig = (FpConfig) this.fpConfig.clone();

        if (this.bidConfigs != null) {
            try {
                clone.bidConfigs = this.bidConfigs.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clone;
    }

    public NetworkConfig(JSONObject input) {

        try {

            this.network = AdNetwork.nameToKey(input.optString("network", ""));

            // getJSONArray throws when initIds is missing or not an array. That jumps to the catch
            // and skips everything below, leaving forceInit false, maxRequest 0, fpConfig null and
            // bidConfigs null.
            final JSONArray initIds = input.getJSONArray("initIds");

            if (initIds != null && initIds.length() > 0) {
                this.initIds = new String[initIds.length()];

                for (int i = 0; i < initIds.length(); i++) {
                    this.initIds[i] = initIds.getString(i);
                }

            }

            this.forceInit = input.optBoolean("forceInit", false);

            input.optInt("initDuration", 0);

            // The default is 3 only for the network whose key equals AdNetwork.AM's key, and 0 for
            // all others; an explicit value always wins.
            this.maxRequest = input.optInt("maxRequest", network.equals(AdNetwork.AM.getKey()) ? 3 : 0);

            // An FpConfig is created even when the key is absent. A null object leaves enabled
            // false and placementCount 0, not the 3 used when the object exists but lacks the key.
            this.fpConfig = new FpConfig(input.optJSONObject("fpConfig"));

            this.googleCertified = input.optBoolean("googleCertified", true);
            this.gmsRequired = input.optBoolean("gmsRequired", false);
            this.hmsRequired = input.optBoolean("hmsRequired", false);

            // bid configs
            final JSONArray bidConfigs = input.optJSONArray("bidConfigs");

            // An empty or absent array leaves bidConfigs null rather than a zero-length array.
            if (bidConfigs != null && bidConfigs.length() > 0) {
                this.bidConfigs = new String[bidConfigs.length()];

                for (int i = 0; i < bidConfigs.length(); i++) {
                    this.bidConfigs[i] = bidConfigs.getString(i);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A non-static inner class, so each instance keeps a reference to the NetworkConfig that
     * created it. Its shallow clone copies that reference, so a cloned FpConfig still points to
     * the original outer object.
     */
    public class FpConfig implements Cloneable {

        public boolean enabled;
        public int placementCount;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public FpConfig(JSONObject jsonConfigObject) {

            if (jsonConfigObject == null)
                return;

            try {
                this.enabled = jsonConfigObject.optBoolean("enabled", false);
                this.placementCount = jsonConfigObject.optInt("placementCount", 3);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
