package net.torrerio.domain;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's service state as last broadcast, added to every report.
 */
public class AppInfoProvider {
    private static AppInfoProvider instance;

    /** ServiceState value (0 in service, 1 out of service, 2 emergency only, 3 power off). */
    public static int serviceState;

    public static synchronized AppInfoProvider getInstance() {
        if (instance == null) {
            instance = new AppInfoProvider();
        }
        return instance;
    }

    public void appendBasicJson(JSONObject json) throws JSONException {
        json.put("serviceState", serviceState);
    }

    public static void unregisterListener(Context context, PhoneStateListener listener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }
}
