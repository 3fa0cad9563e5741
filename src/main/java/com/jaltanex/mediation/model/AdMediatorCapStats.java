/*
 * Counters for impressions, requests, clicks, fills, no-fills and waterfalls, which round-trip
 * through a JSON object with short keys.
 */
package com.jaltanex.mediation.model;

import org.json.JSONObject;

public class AdMediatorCapStats {
    public int impressions = 0;
    public int requests = 0;
    public int clicks = 0;
    public int fills = 0;
    public int noFills = 0;

    public int waterfalls = 0;

    /**
     * Each missing key reads as 0 and overwrites the earlier value. A null object throws on the
     * first read; the exception is caught and printed, and all fields are left as they were.
     */
    public void fromJson(JSONObject jsonObject) {
        try {

            this.impressions = jsonObject.optInt("im", 0);
            this.requests = jsonObject.optInt("rq", 0);
            this.clicks = jsonObject.optInt("cl", 0);
            this.fills = jsonObject.optInt("fl", 0);
            this.noFills = jsonObject.optInt("nfl", 0);
            this.waterfalls = jsonObject.optInt("w", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the same keys that fromJson reads, so toJson followed by fromJson restores all six
     * counters.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("im", this.impressions);
            json.put("rq", this.requests);
            json.put("cl", this.clicks);
            json.put("fl", this.fills);
            json.put("nfl", this.noFills);
            json.put("w", this.waterfalls);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }
}
