package com.jaltanex.mediation;

import android.content.Context;

import com.jaltanex.mediation.model.AdMediatorWaterfallLog;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the mediation's events and posts them to the impression service, one post at a time.
 * Event numbers as the callers send them: 1 zone answered, 2 shown, 3 loaded, 4 clicked, 5 load
 * failed or no fill, 7 failed to show, 9 rewarded, 13 bid timeout, 16 bid winner failed to load.
 */
public class AdEventDispatcher {
    private static AdEventDispatcher instance;

    /**
     * Set while a post is out; cleared by ImpressionCallback.
     */
    boolean sending;
    private Context context;
    private JSONArray events = new JSONArray();

    public static synchronized AdEventDispatcher getInstance() {
        if (instance == null) {
            instance = new AdEventDispatcher();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Zone-level event; value carries the reward amount for event 9.
     */
    public void logEvent(int event, String zoneId, int value) {
        try {
            JSONObject json = new JSONObject();
            json.put("kind", "zone");
            json.put("event", event);
            json.put("zoneId", zoneId);
            json.put("value", value);
            add(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A network's load result for an item.
     */
    public void logEvent(int event, AdMediatorZoneResponseItem item) {
        add(itemEvent("network", event, item));
    }

    /**
     * An item's place in the waterfall and what happened to it.
     */
    public void notifyItem(int event, AdMediatorZoneResponseItem item) {
        add(itemEvent("placement", event, item));
    }

    /**
     * Event of a bidding (verified) item.
     */
    public void logItem(int event, AdMediatorZoneResponseItem item) {
        add(itemEvent("bid", event, item));
    }

    public void dispatch(int event, AdMediatorZoneResponseItem item) {
        logItem(event, item);
    }

    private JSONObject itemEvent(String kind, int event, AdMediatorZoneResponseItem item) {
        if (item == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("kind", kind);
            json.put("event", event);
            json.put("zoneId", item.zoneId);
            json.put("placementId", item.placementId);
            json.put("network", item.network);
            json.put("type", item.type);
            json.put("ecpm", item.ecpm);
            json.put("rank", item.rank);
            json.put("verified", item.verified);
            AdMediatorWaterfallLog log = item.waterfallLog;
            if (log != null) {
                JSONObject waterfall = new JSONObject();
                waterfall.put("requested", log.requested);
                waterfall.put("requestedAt", log.requestedAt);
                waterfall.put("filled", log.isFilled);
                waterfall.put("filledAt", log.filledAt);
                waterfall.put("finished", log.finished);
                waterfall.put("cached", log.isCached);
                waterfall.put("timeout", log.isTimeout);
                waterfall.put("errorCode", log.errorCode);
                waterfall.put("alwaysWaterfall", log.alwaysWaterfall);
                waterfall.put("position", log.position);
                waterfall.put("total", log.total);
                waterfall.put("selected", log.selected);
                waterfall.put("selectReason", log.selectReason);
                waterfall.put("aboveLastEcpm", log.aboveLastEcpm);
                waterfall.put("aboveLastEcpmTarget", log.aboveLastEcpmTarget);
                waterfall.put("randomPick", log.randomPick);
                waterfall.put("swapped", log.swapped);
                json.put("waterfall", waterfall);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void add(JSONObject event) {
        if (event == null) {
            return;
        }
        try {
            event.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            events.put(event);
        }
        send();
    }

    /**
     * Posts the waiting events together with those a failed post left in the CacheStore. Events
     * that arrive while a post is out wait for the next one.
     */
    private void send() {
        CacheStore cacheStore = CacheStore.getInstance();
        if (sending || context == null || cacheStore == null || !AdMediator.getInstance().hasConfig()) {
            return;
        }
        try {
            JSONArray batch = cacheStore.getPendingImpressions();
            synchronized (this) {
                for (int i = 0; i < events.length(); i++) {
                    batch.put(events.get(i));
                }
                events = new JSONArray();
            }
            if (batch.length() == 0) {
                return;
            }
            cacheStore.setPendingImpressions(batch);
            JSONObject body = new JSONObject();
            body.put("appId", AdMediator.getInstance().getZoneId());
            body.put("userId", cacheStore.getUserId());
            body.put("country", cacheStore.getCountry());
            body.put("version", AdMediator.getInstance().getVersion());
            body.put("platform", "android");
            body.put("bundle", context.getPackageName());
            body.put("events", batch);
            sending = true;
            new AdRequestTask<JSONObject>(AdRequestTask.ServiceType.IMPRESSION_SERVICE, "", new ImpressionCallback(this)).start(body.toString());
        } catch (Exception e) {
            sending = false;
            e.printStackTrace();
        }
    }
}
