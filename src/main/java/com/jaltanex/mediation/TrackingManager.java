package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.Callback;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.AdZoneResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

/**
 * Server-side reward check: a rewarded ad that starts showing is announced to the reward-show
 * service under a new tracking id, and its completion to the reward-complete service.
 */
public class TrackingManager {
    private static final TrackingManager instance = new TrackingManager();

    private final HashMap<String, JSONObject> shows = new HashMap<>();

    public static TrackingManager getInstance() {
        return instance;
    }

    /**
     * @return the tracking id, or "" for an ad that is not rewarded
     */
    public String createTrackingId(AdZoneResponse zoneResponse, AdMediatorZoneResponseItem item) {
        if (item == null || !"VIDEO".equals(item.type)) {
            return "";
        }
        String trackingId = UUID.randomUUID().toString();
        try {
            JSONObject body = new JSONObject();
            body.put("trackingId", trackingId);
            body.put("zoneId", item.zoneId);
            body.put("zoneCode", zoneResponse != null ? zoneResponse.zoneCode : "");
            body.put("placementId", item.placementId);
            body.put("network", item.network);
            body.put("userId", AdMediator.getInstance().getUserId());
            synchronized (shows) {
                shows.put(trackingId, body);
            }
            post(AdRequestTask.ServiceType.REWARD_SHOWN, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackingId;
    }

    public void finish(String trackingId) {
        JSONObject body;
        synchronized (shows) {
            body = trackingId == null ? null : shows.remove(trackingId);
        }
        if (body != null) {
            post(AdRequestTask.ServiceType.REWARD_COMPLETED, body);
        }
    }

    private void post(AdRequestTask.ServiceType type, JSONObject body) {
        new AdRequestTask<JSONObject>(type, "", new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
            }

            @Override
            public void onError(String error, Exception err) {
            }
        }).start(body.toString());
    }
}
