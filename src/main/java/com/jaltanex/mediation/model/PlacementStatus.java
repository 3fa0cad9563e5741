/*
 * Holds one network's cached placement choice for a zone. applyFloorPrices matches placementName
 * against item placementIds and copies status as the selection reason.
 */
package com.jaltanex.mediation.model;

import org.json.JSONObject;

public class PlacementStatus {
    public String placementName;
    public String status;
    public int weight;
    public long time;

    /**
     * A null object leaves both strings null. Missing keys give empty strings and zeros.
     */
    public PlacementStatus(JSONObject jsonObject)
    {
        if ( null == jsonObject ) {
            return;
        }

        try {
            this.placementName = jsonObject.optString("placement", "");
            this.status = jsonObject.optString("status", "");
            this.weight = jsonObject.optInt("weight", 0);
            this.time = jsonObject.optLong("time", 0);
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
        }
    }
}
