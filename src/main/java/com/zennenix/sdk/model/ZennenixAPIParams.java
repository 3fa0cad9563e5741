package com.zennenix.sdk.model;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.util.ZennenixInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The start parameters given through ZennenixIntent.Builder, and the init and exit request bodies
 * built from them.
 */
public class ZennenixAPIParams {
    private static final String SDK_VERSION = "3.2.4";

    @Inject
    SharedPreferences mSharedPreferences;

    private String APIKey;
    private String APIUser;
    private String integrationId;
    private String integrationType;
    private String pushToken;
    private String optionalKey;

    private ZennenixAPIParams() {
    }

    /**
     * Reads the parameters ZennenixIntent.Builder put into the intent and stores them. An intent
     * without them, such as the polling alarm's, gives the parameters stored by the last start.
     * Returns null without an intent or when no parameters were ever given.
     */
    public static ZennenixAPIParams loadParams(Intent intent, Context context) {
        if (intent == null) {
            return null;
        }
        if (ZennenixSdkComponent.getBaseComponent() == null && context != null) {
            ZennenixSdkComponent.init((Application) context.getApplicationContext());
        }
        ZennenixAPIParams params = new ZennenixAPIParams();
        ZennenixSdkComponent.getBaseComponent().inject(params);
        SharedPreferences prefs = params.mSharedPreferences;

        Bundle extras = intent.getExtras();
        if (extras != null && extras.getString("APIUser") != null && extras.getString("APIKey") != null) {
            params.APIKey = extras.getString("APIKey");
            params.APIUser = extras.getString("APIUser");
            params.integrationId = extras.getString("integrationId", "");
            params.integrationType = extras.getString("integrationType", "M");
            params.pushToken = extras.getString("pushToken", "");
            params.optionalKey = extras.getString("optionalKey", "");
            prefs.edit()
                    .putString("ZENNENIX_PARAM_API_KEY", params.APIKey)
                    .putString("ZENNENIX_PARAM_API_USER", params.APIUser)
                    .putString("ZENNENIX_PARAM_INTEGRATION_ID", params.integrationId)
                    .putString("ZENNENIX_PARAM_INTEGRATION_TYPE", params.integrationType)
                    .putString("ZENNENIX_PARAM_PUSH_TOKEN", params.pushToken)
                    .putString("ZENNENIX_PARAM_OPTIONAL_KEY", params.optionalKey)
                    .apply();
        } else {
            params.APIKey = prefs.getString("ZENNENIX_PARAM_API_KEY", null);
            params.APIUser = prefs.getString("ZENNENIX_PARAM_API_USER", null);
            if (params.APIKey == null || params.APIUser == null) {
                return null;
            }
            params.integrationId = prefs.getString("ZENNENIX_PARAM_INTEGRATION_ID", "");
            params.integrationType = prefs.getString("ZENNENIX_PARAM_INTEGRATION_TYPE", "M");
            params.pushToken = prefs.getString("ZENNENIX_PARAM_PUSH_TOKEN", "");
            params.optionalKey = prefs.getString("ZENNENIX_PARAM_OPTIONAL_KEY", "");
        }
        return params;
    }

    public String getAPIUser() {
        return APIUser;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    /**
     * The init request body. Without a location the coordinates are sent as "0.0", and without
     * an ad id pair the id is "" with opt-out true.
     */
    public String getParams(Location location, Pair<String, Boolean> adPair, ZennenixBatteryModel battery) {
        Map<String, Object> params = new HashMap<>();
        params.put("APIKey", APIKey);
        params.put("APIUser", APIUser);
        params.put("integrationId", integrationId);
        params.put("integrationType", integrationType);
        params.put("pushToken", pushToken);
        params.put("optionalKey", optionalKey);
        params.put("deviceId", ZennenixInstance.getUniqueID());
        params.put("sdkVersion", SDK_VERSION);
        putLocation(params, location);
        if (adPair != null) {
            params.put("idfa", adPair.first);
            params.put("optout", adPair.second);
        } else {
            params.put("idfa", "");
            params.put("optout", true);
        }
        if (battery != null) {
            params.put("batteryLevel", String.format(Locale.ENGLISH, "%.2f", battery.getLevel()));
            params.put("batteryState", battery.getState());
        }
        putCommon(params);
        return new Gson().toJson(params);
    }

    /**
     * The exit request body for a beacon that has been missing longer than the exit interval.
     */
    public String getExitParams(String majorMinor, Location location) {
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", mSharedPreferences.getString("ZENNENIX_ACCESS_TOKEN", ""));
        params.put("majorMinor", majorMinor);
        putLocation(params, location);
        putCommon(params);
        return new Gson().toJson(params);
    }

    private static void putLocation(Map<String, Object> params, Location location) {
        params.put("latitude", location != null ? String.valueOf(location.getLatitude()) : "0.0");
        params.put("longitude", location != null ? String.valueOf(location.getLongitude()) : "0.0");
    }

    /**
     * The fields every request carries: a fresh upper-case UUID as "ctid", the local time and the
     * OS type, "2" for Android.
     */
    @SuppressLint("SimpleDateFormat")
    private static void putCommon(Map<String, Object> params) {
        params.put("ctid", UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        params.put("ostype", "2");
    }
}
