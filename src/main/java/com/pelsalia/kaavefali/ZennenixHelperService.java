/*
 * Service that starts the Zennenix SDK with the user's profile data and tells the SDK whether the
 * host app is running. On creation it broadcasts a running status of true. If an installation id
 * exists, it builds a Zennenix intent with fixed credentials, integration type "M" and a keyword
 * string, then starts the SDK service. getKeywords builds that string from the profile's gender
 * and birth date. On destruction it broadcasts false.
 */
package com.pelsalia.kaavefali;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zennenix.sdk.util.ZennenixIntent;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ZennenixHelperService extends Service {

    private static String TAG = ZennenixHelperService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tells the Zennenix SDK the host app is running; onDestroy broadcasts false.
        isHostAppRunning(true);

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Zennenix starts only once an installation id exists; otherwise only the status broadcast is
        // sent.
        if (app.getInstallationId() != null) {
            startZennenix("kaavefali", "ZENNENIX_API_KEY_PLACEHOLDER", app.getInstallationId());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isHostAppRunning(false);
        stopSelf();
    }

    public void startZennenix(String apiUser, String apiKey, String integrationId) {
        String keywords = getKeywords();

        Log.d(TAG, "Starting Zennenix service with keywords: " + keywords);

        Intent intent = new ZennenixIntent.Builder(apiUser, apiKey, integrationId)
                .integrationType("M")
                .optionalKey(keywords)
                .getIntent(this);

        startService(intent);
    }

    private void isHostAppRunning(boolean hostAppStatus) {
        Intent intent = new Intent("com.zennenix.sdk.hostapp");
        intent.putExtra("ZENNENIX_HOST_APP_RUNNING_STATUS", hostAppStatus);
        // Explicit to this app, so the SDK's manifest receiver gets it on Android 8 and later.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private String getKeywords() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String keywords = "";

        try {
            // Each part is appended only when set, with ", " between parts; a gender whose
            // toString is "FEMALE" and no birth date gives "m_gender:f".
            if (app.getUserProfile().getGender() != null) {
                if (keywords.length() > 0) {
                    keywords += ", ";
                }
                keywords += "m_gender:" + app.getUserProfile().getGender().toString().substring(0, 1).toLowerCase();
            }

            if (app.getUserProfile().getBirthDate() != null) {
                if (keywords.length() > 0) {
                    keywords += ", ";
                }
                // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                keywords += "m_birthdate:" + sdf.format(app.getUserProfile().getBirthDate());
            }
        } catch (Exception ex) {
            if (!KaaveFaliApplication.IS_PRODUCTION) {
                Log.e(KaaveFaliAPIClient.class.getName(), ex.getMessage(), ex);
            }
            Crashlytics.logException(ex);
        }
        return keywords;
    }

}
