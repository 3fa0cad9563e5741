package com.jaltanex.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jaltanex.mediation.listener.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;

/**
 * Persistent store of the mediation: cached service answers, the user's country (asked once from
 * the country service) and GDPR applicability, the user id, the activation bucket and the
 * impressions not yet accepted by the server.
 */
public class CacheStore {
    private static CacheStore instance;

    private final SharedPreferences prefs;
    private final ArrayList<AdMediator.GdprApplicableListener> gdprListeners = new ArrayList<>();
    private boolean countryRequested;

    private CacheStore(Context context) {
        this.prefs = context.getSharedPreferences("com.jaltanex.mediation.store", Context.MODE_PRIVATE);
    }

    /**
     * @return null until init has run
     */
    public static CacheStore getInstance() {
        return instance;
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Opens the store, and asks the country service when no country is stored yet.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new CacheStore(context.getApplicationContext());
        if (TextUtils.isEmpty(instance.getCountry())) {
            instance.requestCountry();
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Opens the store if needed; the listener is answered at once when the country is known, else
     * when the country service answers.
     */
    public static void requestGdprApplicable(Context context, AdMediator.GdprApplicableListener listener) {
        CacheStore cacheStore = getInstance(context);
        if (TextUtils.isEmpty(cacheStore.getCountry())) {
            cacheStore.addGdprApplicableListener(listener);
        } else {
            listener.isGdprApplicable(cacheStore.isGdprApplicable());
        }
    }

    private void requestCountry() {
        countryRequested = true;
        new AdRequestTask<JSONObject>(AdRequestTask.ServiceType.COUNTRY_SERVICE, "", new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                prefs.edit()
                        .putString("country", result.optString("country", ""))
                        .putBoolean("gdprApplicable", result.optBoolean("gdprApplicable", false))
                        .apply();
                ArrayList<AdMediator.GdprApplicableListener> listeners;
                synchronized (gdprListeners) {
                    listeners = new ArrayList<>(gdprListeners);
                    gdprListeners.clear();
                }
                for (AdMediator.GdprApplicableListener listener : listeners) {
                    listener.isGdprApplicable(isGdprApplicable());
                }
            }

            @Override
            public void onError(String error, Exception err) {
                countryRequested = false;
            }
        }).execute();
    }

    /**
     * Queues the listener until the country service answers; a failed country request is made
     * again for the next listener.
     */
    public void addGdprApplicableListener(AdMediator.GdprApplicableListener listener) {
        synchronized (gdprListeners) {
            gdprListeners.add(listener);
        }
        if (!countryRequested) {
            requestCountry();
        }
    }

    /**
     * ISO country code from the country service, "" until it has answered.
     */
    public String getCountry() {
        return prefs.getString("country", "");
    }

    public boolean isGdprApplicable() {
        return prefs.getBoolean("gdprApplicable", false);
    }

    public String getUserId() {
        return prefs.getString("userId", "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString("userId", userId).apply();
    }

    /**
     * This install's fixed bucket 0..99, matched against the items' activation windows.
     */
    public int getActivationPercentage() {
        if (!prefs.contains("activationPercentage")) {
            prefs.edit().putInt("activationPercentage", new Random().nextInt(100)).apply();
        }
        return prefs.getInt("activationPercentage", -1);
    }

    public CacheEntry get(String key) {
        try {
            String stored = prefs.getString("cache*" + key, null);
            if (stored == null) {
                return null;
            }
            JSONObject json = new JSONObject(stored);
            return new CacheEntry(json.getJSONObject("data"), json.getLong("expiresAt"),
                    AdRequestTask.ServiceType.valueOf(json.getString("type")), json.optInt("maxAge", 0));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(String key, CacheEntry entry) {
        try {
            JSONObject json = new JSONObject();
            json.put("data", entry.getData());
            json.put("expiresAt", entry.getExpiresAt());
            json.put("type", entry.getType().name());
            json.put("maxAge", entry.getMaxAge());
            prefs.edit().putString("cache*" + key, json.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Impression events posted but not yet accepted; they go out again with the next post.
     */
    public JSONArray getPendingImpressions() {
        try {
            return new JSONArray(prefs.getString("pendingImpressions", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void setPendingImpressions(JSONArray impressions) {
        prefs.edit().putString("pendingImpressions", impressions.toString()).apply();
    }

    public void onImpressionSent() {
        prefs.edit().remove("pendingImpressions").apply();
    }
}
