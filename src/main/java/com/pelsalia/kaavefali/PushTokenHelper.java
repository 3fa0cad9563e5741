/*
 * Keeps one push registration token for each of two channels, FCM and HMS, each in its own private
 * SharedPreferences file with the app versionCode and the date of the last confirmed send. A
 * record is stale when its token is empty, its versionCode differs from the running app, or its
 * date is not today. checkRegistration stores a new token and sends it when needed, and the
 * no-token overload resends stored tokens that are stale. A send is posted to the main looper, and
 * only a success callback writes the date, so a failed send stays stale and is retried on a later
 * check.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelsalia.kaavefali.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public final class PushTokenHelper {
    private static final String TAG = LogUtils.makeLogTag("PushTokenHelper");
    /**
     * Lazily created, and its monitor is the lock used by the synchronized staleness checks.
     */
    private static PushTokenHelper instance;

    private PushTokenHelper() {
    }

    public static PushTokenHelper getInstance() {
        if (null == instance) {
            instance = new PushTokenHelper();
        }
        return instance;
    }

    /**
     * An empty id is ignored. A non-empty id is stored and sent when the stored record is due for
     * a refresh or, for FCM, when it differs from the stored id.
     */
    public void checkRegistration(final Context context, String registrationId, boolean isHms) {
        if (TextUtils.isEmpty(registrationId))
            return;
        // For HMS a new token is stored and sent only when the stored record is stale. For FCM a
        // token that differs from the stored one is also sent, even if the record was confirmed
        // today.
        if (isHms) {
            if (needRefreshRegistrationIdForHMS(context)) {
                storeRegistrationIdForHMS(context, registrationId);
                sendRegistrationIdToBackend(context, registrationId, true);
            }
        } else {
            if(needRefreshRegistrationIdForFCM(context)
                    || !registrationId.equals(getFCMPreferences(context).getString("registration_id", ""))) {
                storeRegistrationIdForFCM(context, registrationId);
                sendRegistrationIdToBackend(context, registrationId, false);
            }
        }
    }

    /**
     * Covers both channels on its own, so a call can send neither, one or both stored tokens. A
     * channel that has no stored token is skipped by the empty check in the private overload.
     */
    public void sendRegistrationIdToBackend(final Context context) {
        if (needRefreshRegistrationIdForHMS(context)) {
            String registrationId = getHMSPreferences(context).getString("registration_id_hms", "");
            sendRegistrationIdToBackend(context, registrationId, true);
        }
        if(needRefreshRegistrationIdForFCM(context)) {
            String registrationId = getFCMPreferences(context).getString("registration_id", "");
            sendRegistrationIdToBackend(context, registrationId, false);
        }
    }

    /**
     * The FCM file is also where the processed push info is kept, under its own key.
     */
    private SharedPreferences getFCMPreferences(Context context) {
        return context.getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
    }

    private SharedPreferences getHMSPreferences(Context context) {
        return context.getSharedPreferences("HMSHelper", Context.MODE_PRIVATE);
    }

    /**
     * A missing package is rethrown unchecked, so every store and staleness check passes it up to
     * its caller.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The stored date is left as it was, so a new token is only marked current after its send
     * succeeds.
     */
    private void storeRegistrationIdForFCM(Context context, String registrationId) {
        SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    private void storeRegistrationIdForHMS(Context context, String registrationId) {
        SharedPreferences prefs = getHMSPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id_hms", registrationId);
        editor.putInt("appVersion_hms", appVersion);
        editor.apply();
    }

    private void storeRegistrationDateForFCM(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        String regDate = getCurrentDate();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regDate", regDate);
        editor.apply();
    }

    private void storeRegistrationDateForHMS(Context context) {
        SharedPreferences prefs = getHMSPreferences(context);
        String regDate = getCurrentDate();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regDate_hms", regDate);
        editor.apply();
    }



    /**
     * Runs the API call on the main thread whatever thread the caller is on. An empty token is
     * dropped before anything is posted.
     */
    private void sendRegistrationIdToBackend(final Context context, final String regId, final boolean isHms) {
        if (TextUtils.isEmpty(regId))
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).getAPIClient().storeRegistrationToken(regId, isHms, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // The registration date is written only when the callback gets a
                            // non-null message whose arg1 reports success. Otherwise the date
                            // stays unset, so a retry happens on the next check.
                            boolean success = false;
                            if (null != msg) {
                                success = msg.arg1 > 0;
                                if (!success)
                                    return false;
                                if (isHms)
                                    storeRegistrationDateForHMS(context);
                                else
                                    storeRegistrationDateForFCM(context);
                            }
                            return success;
                        }
                    });
                } catch (JSONException e) {
                    // A JSON failure only gets logged and no date is written, so the record stays
                    // stale and the next check sends again.
                    KaaveCrash.getInstance().log(e);
                }
            }
        });

    }

    private synchronized boolean needRefreshRegistrationIdForFCM(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId == null || registrationId.length() == 0) {
            return true;
        }
        // The MIN_VALUE default makes a record with no saved version always differ from the real
        // versionCode. For example, a stored 41 against a current 42 triggers a refresh.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return true;
        }
        String regDate = prefs.getString("regDate", "");
        // An unset date is the empty string, which never equals a formatted date, so a token whose
        // send was never confirmed counts as stale.
        return !regDate.equals(getCurrentDate());
    }

    private synchronized boolean needRefreshRegistrationIdForHMS(Context context) {
        SharedPreferences prefs = getHMSPreferences(context);
        String registrationId = prefs.getString("registration_id_hms", "");
        if (registrationId == null || registrationId.length() == 0) {
            return true;
        }
        int registeredVersion = prefs.getInt("appVersion_hms", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return true;
        }
        String regDate = prefs.getString("regDate_hms", "");
        return !regDate.equals(getCurrentDate());
    }

    private String getCurrentDate() {
        // Locale.US keeps the digits ASCII on every device locale. The date is taken in the
        // device's default time zone, so a record becomes stale when the local day changes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Returns the empty string when nothing has been saved.
     */
    public static String getPreviousPNInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
        return prefs.getString("processedPN", "");
    }

    public static void savePNToPreferences(Context context, String pn) {
        SharedPreferences prefs = context.getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("processedPN", pn);
        editor.apply();
    }

}
