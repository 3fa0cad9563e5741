package net.torrerio.manager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SDK's stored state, kept under torrerio_* keys in the app's default preferences (where the
 * SDK also keeps gcm_sender_id, gcm_token and the pending offer results).
 */
public class TorrerioPreferences {
    /** The permissions the consent flow asks for (DataUsageActivity). */
    private static final String[] FLOW_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static TorrerioPreferences instance;

    /** True while TorrerioService runs in this process with an accepted licence. */
    private static boolean initialized;

    public static synchronized TorrerioPreferences getInstance() {
        if (instance == null) {
            instance = new TorrerioPreferences();
        }
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public boolean isDisabled(Context context) {
        return preferences(context).getBoolean("torrerio_disabled", false);
    }

    public void setDisabled(Context context, boolean disabled) {
        preferences(context).edit().putBoolean("torrerio_disabled", disabled).apply();
    }

    /**
     * A disabled SDK is started again on initialize unless the user turned it off by answering the
     * consent dialog.
     */
    public boolean shouldResetDisabled(Context context) {
        return isDisabled(context) && !isConsentAnswered(context);
    }

    public boolean isConsentAnswered(Context context) {
        return preferences(context).getBoolean("torrerio_consent_answered", false);
    }

    public void setConsentAnswered(Context context, boolean answered) {
        preferences(context).edit().putBoolean("torrerio_consent_answered", answered).apply();
    }

    public boolean isPermissionHandled(Context context, String permission) {
        return preferences(context).getBoolean("torrerio_permission_" + permission, false);
    }

    public void setPermissionHandled(Context context, String permission) {
        preferences(context).edit().putBoolean("torrerio_permission_" + permission, true).apply();
    }

    public boolean isPermissionFlowCompleted(Context context) {
        for (String permission : FLOW_PERMISSIONS) {
            if (!isPermissionHandled(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static int getPriority(Context context) {
        return preferences(context).getInt("torrerio_priority", 0);
    }

    public void setPriority(Context context, int priority) {
        preferences(context).edit().putInt("torrerio_priority", priority).apply();
    }

    public String getLicenseKey(Context context) {
        return getString(context, "torrerio_license_key");
    }

    public void setLicenseKey(Context context, String licenseKey) {
        preferences(context).edit().putString("torrerio_license_key", licenseKey).apply();
    }

    /**
     * The web service endpoint set through TorrerioOptions, ending in "/".
     */
    public String getBaseUrl(Context context) {
        return getString(context, "torrerio_web_service_endpoint");
    }

    public void setBaseUrl(Context context, String baseUrl) {
        preferences(context).edit().putString("torrerio_web_service_endpoint", baseUrl).apply();
    }

    public String getDeviceId(Context context) {
        return getString(context, "torrerio_device_id");
    }

    public void setDeviceId(Context context, String deviceId) {
        preferences(context).edit().putString("torrerio_device_id", deviceId).apply();
    }

    public String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }
}
