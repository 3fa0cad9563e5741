package com.jaltanex.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltanex.mediation.model.PlacementStatus;

import org.json.JSONObject;

/**
 * Floor-price memory per zone: for each network the placement last chosen and why, and the
 * weight last stored for the zone.
 */
public class MediationCache {
    private static final MediationCache instance = new MediationCache();

    public static MediationCache getInstance() {
        return instance;
    }

    /**
     * @return the zone's last stored weight, 0 when none
     */
    public int getCount(String zoneId) {
        return prefs().getInt("count*" + zoneId, 0);
    }

    /**
     * Never null: with no stored choice the placementName is "".
     */
    public PlacementStatus getCachedItem(String network, String zoneId) {
        try {
            return new PlacementStatus(new JSONObject(prefs().getString(zoneId + "*" + network, "{}")));
        } catch (Exception e) {
            return new PlacementStatus(new JSONObject());
        }
    }

    public void storeItem(String zoneId, String network, String status, String placement, int weight) {
        try {
            JSONObject json = new JSONObject();
            json.put("placement", placement);
            json.put("status", status);
            json.put("weight", weight);
            json.put("time", System.currentTimeMillis());
            SharedPreferences.Editor editor = prefs().edit().putString(zoneId + "*" + network, json.toString());
            if (weight > 0) {
                editor.putInt("count*" + zoneId, weight);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences prefs() {
        return AdMediator.getInstance().getContext().getSharedPreferences("com.jaltanex.mediation.placements", Context.MODE_PRIVATE);
    }
}
