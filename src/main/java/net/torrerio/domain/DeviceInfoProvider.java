package net.torrerio.domain;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device model and OS version, added to every report.
 */
public class DeviceInfoProvider {
    private static DeviceInfoProvider instance;

    public static synchronized DeviceInfoProvider getInstance() {
        if (instance == null) {
            instance = new DeviceInfoProvider();
        }
        return instance;
    }

    public void appendBasicJson(JSONObject json) throws JSONException {
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("osVersion", Build.VERSION.RELEASE);
    }
}
