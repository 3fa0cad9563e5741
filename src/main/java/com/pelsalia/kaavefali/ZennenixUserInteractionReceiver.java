/*
 * Listens for Zennenix user-interaction broadcasts and turns each one into a Firebase Analytics
 * "zennenix_interaction" event. The event carries the action type, value and feedback value read
 * from the intent's string extras.
 */
package com.pelsalia.kaavefali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ZennenixUserInteractionReceiver extends BroadcastReceiver {
    public static final String TAG = LogUtils.makeLogTag("ZennenixReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the Zennenix user-interaction broadcast is handled; any other action is ignored.
        if(intent.getAction() != null && intent.getAction().equals("com.zennenix.sdk.action.USER_INTERACTION")){

            // The three extras are read as strings, and any of them may be absent.
            final String actionType = intent.getStringExtra("com.zennenix.sdk.USER_INTERACTION_ACTION_TYPE");
            final String actionValue = intent.getStringExtra("com.zennenix.sdk.USER_INTERACTION_ACTION_VALUE");
            final String actionFeedbackValue = intent.getStringExtra("com.zennenix.sdk.USER_INTERACTION_ACTION_FEEDBACK_VALUE");

            // Missing extras are logged as "", so every zennenix_interaction event carries all three
            // parameters.
            Bundle params = new Bundle();
            params.putString("Type", (actionType == null) ? "" : actionType);
            params.putString("Value", (actionValue == null) ? "" : actionValue);
            params.putString("FeedbackValue", (actionFeedbackValue == null) ? "" : actionFeedbackValue);

            // The analytics instance comes from the application context rather than the receiver's
            // context.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance((KaaveFaliApplication)KaaveFaliApplication.getAppContext());

            // One event is logged for each matching broadcast, with no de-duplication.
            firebaseAnalytics.logEvent("zennenix_interaction", params);
        }
    }
}
