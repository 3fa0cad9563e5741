/*
 * Holds the zone-wide floor-price tuning that applyFloorPrices uses to spread target tiers around
 * a network's selected tier, read from a compact JSON object with defaults.
 */
package com.jaltanex.mediation.model;

import org.json.JSONObject;

public class FloorPriceConfig {
    public int tierCount;
    public int hitWindow;
    public FirstRequestConfig firstRequest;
    public int lowerFactor;
    public int upperFactor;

    /**
     * A null object leaves every int at 0 and firstRequest null. Missing keys default to tierCount
     * 1, hitWindow 1, lowerFactor 3 and upperFactor 2.
     */
    public FloorPriceConfig(JSONObject jsonObject)
    {
        if ( null == jsonObject ) {
            return;
        }

        try {
            this.tierCount = jsonObject.optInt("t", 1);
            this.hitWindow = jsonObject.optInt("h", 1);
            this.firstRequest = new FirstRequestConfig(jsonObject.optJSONObject("fr"));
            this.lowerFactor = jsonObject.optInt("u", 3);
            this.upperFactor = jsonObject.optInt("l", 2);

            // A zero factor becomes 1, so stretched distances never collapse onto the selected
            // tier.
            this.lowerFactor = 0 == this.lowerFactor ? 1 : this.lowerFactor;
            this.upperFactor = 0 == this.upperFactor ? 1 : this.upperFactor;
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
        }
    }

    public static class FirstRequestConfig {
        public int tierStep;
        public int gapMultiplier;

        /**
         * gapMultiplier defaults to 3 and is raised from 0 to 1, while tierStep defaults to 1. A
         * null object leaves both fields at 0.
         */
        public FirstRequestConfig(JSONObject jsonObject)
        {
            if ( null == jsonObject ) {
                return;
            }

            try {
                this.tierStep = jsonObject.optInt("t", 1);
                this.gapMultiplier = jsonObject.optInt("g", 3);

                this.gapMultiplier = 0 == this.gapMultiplier ? 1 : this.gapMultiplier;
            }
            catch ( Exception exception ) {
                exception.printStackTrace();
            }
        }
    }
}
