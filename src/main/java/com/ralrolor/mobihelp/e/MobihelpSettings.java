package com.ralrolor.mobihelp.e;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobihelp's stored state (preferences file "mobihelp"): the config given to init, the app-rating
 * counters, the helpdesk account state, and what goes with a ticket (user, custom data,
 * breadcrumbs).
 */
public class MobihelpSettings {
    private final SharedPreferences preferences;

    public MobihelpSettings(Context context) {
        preferences = context.getSharedPreferences("mobihelp", Context.MODE_PRIVATE);
    }

    /** Counts one more launch. */
    public void countLaunch() {
        preferences.edit().putInt("launch_count", getLaunchCount() + 1).apply();
    }

    /** Launches counted so far. */
    public int getLaunchCount() {
        return preferences.getInt("launch_count", 0);
    }

    /** Every how many launches the rating dialog is due; -1 for never. */
    public int getLaunchCountForReviewPrompt() {
        return preferences.getInt("launch_count_for_review_prompt", -1);
    }

    /** True once the user went to rate the app. */
    public boolean isReviewDone() {
        return preferences.getBoolean("review_done", false);
    }

    public void setReviewDone() {
        preferences.edit().putBoolean("review_done", true).apply();
    }

    /** True while the helpdesk reports the account suspended. */
    public boolean isAccountSuspended() {
        return preferences.getBoolean("account_suspended", false);
    }

    /** True once the helpdesk reported the app deleted. */
    public boolean isAppDeleted() {
        return preferences.getBoolean("app_deleted", false);
    }

    public void setAccountState(boolean suspended, boolean deleted) {
        preferences.edit().putBoolean("account_suspended", suspended).putBoolean("app_deleted", deleted).apply();
    }

    public void setConfig(String domain, String appId, String appSecret, String appStoreReviewUrl,
                          String feedbackType, int launchCountForReviewPrompt) {
        preferences.edit()
                .putString("domain", domain)
                .putString("app_id", appId)
                .putString("app_secret", appSecret)
                .putString("app_store_review_url", appStoreReviewUrl)
                .putString("feedback_type", feedbackType)
                .putInt("launch_count_for_review_prompt", launchCountForReviewPrompt)
                .apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setUser(String email, String name) {
        SharedPreferences.Editor editor = preferences.edit();
        if (email != null) {
            editor.putString("user_email", email);
        }
        if (name != null) {
            editor.putString("user_name", name);
        }
        editor.apply();
    }

    public void clearUser() {
        preferences.edit().remove("user_email").remove("user_name").remove("custom_data").apply();
    }

    public JSONObject getCustomData() {
        try {
            return new JSONObject(preferences.getString("custom_data", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void putCustomData(String key, String value) {
        JSONObject customData = getCustomData();
        try {
            customData.put(key, value);
        } catch (JSONException ignored) {
        }
        preferences.edit().putString("custom_data", customData.toString()).apply();
    }

    public JSONArray getBreadCrumbs() {
        try {
            return new JSONArray(preferences.getString("breadcrumbs", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void addBreadCrumb(String crumb) {
        preferences.edit().putString("breadcrumbs", getBreadCrumbs().put(crumb).toString()).apply();
    }
}
