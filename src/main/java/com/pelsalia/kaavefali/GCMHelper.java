/*
 * Keeps a GCM registration ID for this device and makes sure the backend receives it.
 * checkRegistration first checks that Play Services is usable. It then reads a cached ID from
 * private shared preferences. A cached ID is accepted only if it was saved under the current app
 * version code on the current calendar day. Otherwise an AsyncTask registers with GCM, sends the
 * new ID to the backend and saves it with the version and date. A valid cached ID is sent only
 * once per helper instance, tracked by tokenSent.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMHelper {

    private final String TAG = this.getClass().getSimpleName();

    private static final String PROJECT_ID_PROD = "YOUR_GCM_SENDER_ID";

    /**
     * Request code passed to the Play Services error dialog, so the activity gets the resolution
     * result back under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Set by checkRegistration, or lazily by RegisterTask; regid is overwritten from the
     * background thread when registration succeeds.
     */
    GoogleCloudMessaging gcm;
    Context context;
    String regid;

    /**
     * Per-instance flag, so a new GCMHelper starts false and sends a valid cached ID once even if
     * an earlier instance already did.
     */
    Boolean tokenSent = false;

    public GCMHelper(Context context){
        this.context = context;
    }


    /**
     * Does nothing further when Play Services is unavailable; the user-facing handling happens
     * inside checkPlayServices.
     */
    public void checkRegistration(Activity activity){

        if (checkPlayServices(activity)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.i(TAG,regid);

            // getRegistrationId returns an empty string for a missing, old-version or old-date ID,
            // so any of those leads to a fresh registration.
            if (regid == null || regid.length() == 0) {
                registerInBackground();
            }else{
                if(!tokenSent)
                    sendRegistrationIdToBackend(regid);
            }
        }
    }

    /**
     * Checks run in order: presence, then app version, then save date; the first failure returns
     * an empty string, and only an ID passing all three is returned.
     */
    private String getRegistrationId(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId == null || registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // This default makes an entry with no stored version compare unequal to the current
        // version code, unless that code is Integer.MIN_VALUE.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.i(TAG, "App version changed.");

            return "";
        }


        // Dates are compared as yyyyMMdd strings in the device time zone, so an ID saved yesterday
        // fails here even when the version matches, giving at most one reuse day per registration.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String registeredDate = prefs.getString(PROPERTY_REG_DATE, "");
        String currentDate    = sdf.format(new Date());

        if(!registeredDate.equals(currentDate)){
            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.i(TAG, "Registration date is in the past.");
            return "";
        }


        return registrationId;
    }

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_REG_DATE = "regDate";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Both reading and writing go through this one preferences file, named after the class.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * A NameNotFoundException for the app's own package is rethrown unchecked, so callers need no
     * try block.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable error shows the Play
     * Services dialog, and cancelling it finishes the activity. Any other error is only logged.
     * Both error paths return false.
     */
    private boolean checkPlayServices(final Activity activity) {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });
                dialog.show();
            } else {
                if (!KaaveFaliApplication.IS_PRODUCTION)
                    Log.i(TAG, "This device is not supported by Play services.");

            }
            return false;
        }
        return true;
    }

    /**
     * Runs on the caller's thread, which is the AsyncTask worker when called from RegisterTask;
     * tokenSent is set once storeGCMId returns.
     */
    private void sendRegistrationIdToBackend(String regId) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        app.getAPIClientServiceHelperRemote().storeGCMId(regId);
        tokenSent = true;

        if (!KaaveFaliApplication.IS_PRODUCTION)
            Log.i(TAG, "Registration complete. regId:" + regId );
    }

    /**
     * Saves the three values that getRegistrationId checks, using the same date format; commit()
     * writes synchronously, which runs on the worker thread here.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        if (!KaaveFaliApplication.IS_PRODUCTION)
            Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString(PROPERTY_REG_DATE, new SimpleDateFormat("yyyyMMdd").format(new Date()));
        editor.commit();
    }


    /**
     * The three nulls fill the Void varargs; the task takes no input.
     */
    private void registerInBackground() {
        new RegisterTask().execute(null, null, null);
    }


    /**
     * Registers with GCM in the background, then sends the registration ID
     * to the backend and stores it locally.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Covers the case where checkRegistration has not set gcm on this instance.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }

                // Blocking network call on the worker thread; a failure throws IOException and
                // skips both the send and the save below.
                regid = gcm.register(PROJECT_ID_PROD);
                if (!KaaveFaliApplication.IS_PRODUCTION)
                    Log.i(TAG, "Device registered, registration ID=" + regid);

                sendRegistrationIdToBackend(regid);


                // Saving after the send means later checks today reuse this ID instead of
                // registering again.
                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                if (!KaaveFaliApplication.IS_PRODUCTION)
                    Log.e(TAG, ex.getMessage(), ex);
                Crashlytics.logException(ex);
            }
            return null;
        }


    }


}
