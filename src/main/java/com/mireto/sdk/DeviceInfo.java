/*
 * Static helpers that build the device strings sent with metrics: the platform SDK level, a
 * readable model name with a capitalized manufacturer, and a random per-install ID kept in
 * SharedPreferences; initDeviceId must run before getDeviceId returns anything other than
 * "Unknown".
 */
package com.mireto.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Build device info strings.
 * DeviceId persisted into SharedPreferences.
 */
public class DeviceInfo {
    /**
     * Holds "Unknown" until initDeviceId loads or creates an ID, and is set back to it if that
     * fails.
     */
    private static String deviceId = "Unknown";

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // Capitalize first letter of each word
    public static String capitalizeWords(String string) {
        try {
            if (TextUtils.isEmpty(string)) {
                // Null and empty strings come back unchanged.
                return string;
            }
            char[] array = string.toCharArray();
            // isSpace starts true so the first letter is upper-cased; whitespace sets it and the
            // next letter clears it, so non-letters between do not, e.g. "lg 5g" becomes "Lg 5G".
            boolean isSpace = true, isAlpha;
            String rs = "";

            for (char elem : array) {
                isAlpha = Character.isLetter(elem);
                if (isSpace && isAlpha) {
                    isSpace = false;
                    rs += Character.toUpperCase(elem);
                } else {
                    if (Character.isWhitespace(elem)) {
                        isSpace = true;
                    }
                    rs += elem;
                }
            }

            return rs;
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(DeviceInfo.class, e);
            return "";
        }
    }

    public static void initDeviceId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.neumob.NMDeviceId", Context.MODE_PRIVATE);
            deviceId = prefs.getString("NMDeviceId", "Unknown");

            // "Unknown" marks a missing ID; a new UUID is saved so the same ID is read on later
            // launches.
            if (deviceId.equals("Unknown")) {
                String uuid = UUID.randomUUID().toString();
                prefs.edit().putString("NMDeviceId", uuid).apply();
                deviceId = uuid;
            }
        } catch (Exception e) {
            deviceId = "Unknown";
            CFMobileSdk.getInstance().reportError(DeviceInfo.class, e);
        }
    }

    public static String getDeviceModel() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker when the model already starts with it (case-sensitive);
            // e.g. maker "Google" and model "Pixel 7" give "Google Pixel 7" through the last
            // branch.
            if (model.startsWith(manufacturer)) {
                return capitalizeWords(model);
            } else if (manufacturer.equalsIgnoreCase("HTC")){
                // Matched ignoring case and written as "HTC", where capitalizeWords would turn
                // "htc" into "Htc".
                return "HTC " + model;
            } else {
                return capitalizeWords(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(DeviceInfo.class, e);
            return "";
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
