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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Helper class to manage the FCM registration.
 */
public final class FirebaseHelper {

    public static final String TAG = LogUtils.makeLogTag("FirebaseHelper");

    /**
     * Singleton
     */
    public static FirebaseHelper instance = null;

    /**
     * Lazily creates the shared instance. The null check is not synchronized.
     */
    public static FirebaseHelper getInstance() {
        if (instance == null) {
            instance = new FirebaseHelper();
        }
        return instance;
    }

    /**
     * Checks registration id for push notifications and initiates backend call.
     */
    public void checkRegistration(Context context, String firebaseRegId) {
        // Empty ids are ignored. A new id is stored and sent when a refresh is due or when it
        // differs from the stored id.
        if (!TextUtils.isEmpty(firebaseRegId)) {
            // Check if firebaseRegId must be updated
            if (needRefreshRegistrationId(context)
                    || !firebaseRegId.equals(getFCMPreferences(context).getString("registration_id", ""))) {
                storeRegistrationId(context, firebaseRegId);
                sendRegistrationIdToBackend(context, firebaseRegId);
            }
        }
    }

    /**
     * Sends registration id to app server.
     */
    public void sendRegistrationIdToBackend(Context context) {
        // Resends the stored id. If nothing is stored, the empty default is dropped by the
        // overload's empty check.
        if (needRefreshRegistrationId(context)) {
            SharedPreferences prefs = getFCMPreferences(context);
            String firebaseRegId = prefs.getString("registration_id", "");
            sendRegistrationIdToBackend(context, firebaseRegId);
        }
    }

    /**
     * Gets shared preferences for the FCM registration.
     */
    public final SharedPreferences getFCMPreferences(Context context) {
        // All values live in the "GCMHelper" file. Renaming it makes every device look
        // unregistered, so every device sends its id again.
        return context.getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current app version.
     *
     * @param context the current context
     */
    public static int getAppVersion(final Context context) {
        // Throws an unchecked exception if the app's own package cannot be found. versionCode is
        // the value compared across runs.
        int res = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            res = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return res;
    }

    /**
     * Stores the registration ID and the app versionCode in the application preferences.
     */
    public final void storeRegistrationId(Context context, String firebaseRegId) {
        final SharedPreferences prefs = getFCMPreferences(context);
        // Storing versionCode next to the id lets needRefreshRegistrationId detect an app update.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", firebaseRegId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Stores the current date in the application preferences.
     */
    public final void storeRegistrationDate(Context context) {
        final SharedPreferences prefs = getFCMPreferences(context);
        // Written only from the backend reply callback, in yyyyMMdd form, so that it can be
        // compared with getCurrentDate().
        String regDate = getCurrentDate();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regDate", regDate);
        editor.apply();
    }

    /**
     * Sends the registration ID to the backend.
     */
    public final void sendRegistrationIdToBackend(final Context context, final String firebaseRegId) {
        if (!TextUtils.isEmpty(firebaseRegId)) {
            // Posting to the main looper makes the backend call run later on the main thread, even
            // when this method is called from the main thread.
            android.os.Handler mainHandler = new Handler(Looper.getMainLooper());
            final Runnable customRunable = new Runnable() {
                @Override
                public void run() {
                    try {
                        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        application.getAPIClient().storeRegistrationToken(firebaseRegId, false, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                boolean ok = false;
                                if (msg != null) {
                                    // The date is stored only for a reply with arg1 > 0, so a
                                    // failed reply lets resending happen again the same day.
                                    ok = (msg.arg1 > 0);
                                    // Storing registration date
                                    if (ok) {
                                        FirebaseHelper.this.storeRegistrationDate(context);
                                    }
                                }
                                return ok;
                            }
                        });
                    } catch (JSONException e) {
                        // A JSON error is only recorded. No retry happens until the next refresh
                        // check.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };
            mainHandler.post(customRunable);
        }
    }

    /**
     * Determines whether the registration ID needs to be refreshed.
     * <p/>
     * There are two scenarios when the registration ID must be refreshed:
     * <p/>
     * 1. The app's version has changed
     * 2. The last sync was not carried out today
     */
    public final synchronized boolean needRefreshRegistrationId(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId != null && registrationId.length() != 0) {
            // Check app version.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                return true;
            } else {
                String lastReg = prefs.getString("regDate", "");
                if (lastReg.equals(getCurrentDate())) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Gets the current date on the following format: yyyyMMdd
     */
    public final String getCurrentDate() {
        // Locale.US keeps ASCII digits on every device locale, so stored and current strings stay
        // comparable. The date follows the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return dateFormat.format(new Date());
    }
}
