/*
 * Starts and stops the Zennenix SDK, giving it a keyword string built from the user's profile and
 * the push token saved in shared preferences. startZennenix first switches ads on through a fresh
 * config, then initializes the SDK with the integration id, keywords and token. stopZennenix only
 * switches ads off by applying another config.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zennenix.sdk.ZennenixConfig;
import com.zennenix.sdk.ZennenixSDK;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helper class to manage zennenix campaigns
 */
public final class ZennenixHelper {

    public static final String TAG = LogUtils.makeLogTag("ZennenixHelper");

    public static void startZennenix(Context context, String id) {

        // Keywords are built before the id check, so they are computed even when the SDK is not
        // started.
        String keywords = getKeywords();

        SharedPreferences prefs = context.getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
        // The token saved under "registration_id" in the "GCMHelper" preferences falls back to ""
        // when none is stored.
        String token = prefs.getString("registration_id", "");

        // A null or empty id skips both enabling ads and initializing the SDK.
        if (!TextUtils.isEmpty(id)) {

            enableZennenixAds(true);

            ZennenixSDK.INSTANCE
                    .integrationId(id)
                    .optionalKey(keywords)
                    .pushToken((token == null)? "" : token)
                    .initialize();
        }
    }

    public static void stopZennenix() {
        enableZennenixAds(false);
    }

    public static void enableZennenixAds(boolean enabled) {

        // Each call builds a new config with only the ads flag set and applies it to the SDK.
        ZennenixConfig config = new ZennenixConfig();
        config.setAdsEnabled(enabled);
        ZennenixSDK.configure(config);
    }


    /**
     * A gender whose toString is "FEMALE" plus a birth date gives "m_gender:f,
     * m_birthdate:1990-05-01".
     */
    public static String getKeywords() {

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        StringBuilder builder = new StringBuilder();

        final String commaSeparator = ", ";

        // Any exception, such as a null profile or an empty gender string, is recorded, and
        // whatever was built before it is returned.
        try {
            if (app.getUserProfile().getGender() != null) {
                if (builder.length() > 0)
                    builder.append(commaSeparator);

                builder.append("m_gender:");
                builder.append(app.getUserProfile().getGender().toString().substring(0, 1).toLowerCase());
            }


            if (app.getUserProfile().getBirthDate() != null) {

                if (builder.length() > 0)
                    builder.append(commaSeparator);

                // Locale.ENGLISH keeps the date digits the same whatever the device locale is.
                SimpleDateFormat birthdateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                builder.append("m_birthdate:");
                builder.append(birthdateFormatter.format(app.getUserProfile().getBirthDate()));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return builder.toString();
    }
}
