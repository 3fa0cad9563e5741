package com.zennenix.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.altbeacon.beacon.Beacon;

import java.util.List;

public class ZennenixConfig {
    private ZennenixConfig() {
    }

    /**
     * The device key of a beacon, "major-minor", for example "100-5". In offline mode
     * filterRandomMajorMinor stores the derived minor as extra data field 1; it is used when
     * present.
     */
    public static String getMajorMinor(Beacon beacon) {
        int major = beacon.getId2().toInt();
        int minor = beacon.getId3().toInt();
        List<Long> extraDataFields = beacon.getExtraDataFields();
        if (extraDataFields != null && extraDataFields.size() > 1) {
            minor = extraDataFields.get(1).intValue();
        }
        return major + "-" + minor;
    }

    /**
     * iBeacon proximity from a distance in metres: "immediate" below 0.5 m, "near" below 3 m,
     * "far" beyond, "unknown" for a negative distance.
     */
    public static String proximityToString(double distance) {
        if (distance < 0) {
            return "unknown";
        } else if (distance < 0.5) {
            return "immediate";
        } else if (distance < 3.0) {
            return "near";
        }
        return "far";
    }

    /**
     * The radio access technology of the active network: "wifi", "2G", "3G", "4G", "5G", "none"
     * without a connection, "unknown" otherwise.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "unknown";
            }
        }
        return "unknown";
    }

    /**
     * Pixels to dp at the display's density: 48 px on a 320 dpi display gives 24.
     */
    public static float convertPixelsToDp(int px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
