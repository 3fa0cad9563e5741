/*
 * Base activity that applies the stored language as the context is attached, and reports lifecycle
 * steps to the application. Resume cancels the remote helper's delayed stop and the transition
 * timer that pause starts, and refetches packs when the application was in the background. Start
 * and stop are forwarded to Tapjoy.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.ActivityUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapjoy.Tapjoy;

import im.delight.android.languages.CustomLanguage;

@SuppressLint("Registered")
public class KaaveFaliActivity extends AppCompatActivity {
    private static final String TAG = LogUtils.makeLogTag("KaaveFaliActivity");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setLayoutDirection(this);
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language saved under the activeLanguage key, so this
        // activity's resources resolve in that language.
        super.attachBaseContext(CustomLanguage.init(new ContextWrapper(base), "activeLanguage"));
    }

    public void onResume() {
        KaaveFaliApplication app =
                ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
        // Undoes what onPause started: the remote helper's delayed stop and the application's
        // transition timer.
        app.getAPIClientServiceHelperRemote().killStopDelayed();
        if (app.wasInBackground)
            app.getAPIClientServiceHelper().getPacks(app);
        app.stopActivityTransitionTimer();
        super.onResume();
    }

    public void onPause() {
        KaaveFaliApplication app =
                ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
        app.getAPIClientServiceHelperRemote().stopDelayed();
        app.startActivityTransitionTimer();
        super.onPause();
    }

    public boolean isPortraitOnly() {
        // Boolean resource that Interstitial uses to lock portrait or landscape orientation.
        return getResources().getBoolean(2131034125);
    }

    @Override
    public void onStart() {
        super.onStart();
        Tapjoy.onActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }
}
