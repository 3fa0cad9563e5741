/*
 * Sends analytics user ids, user properties and events to Firebase Analytics on every device, and
 * also to Huawei HiAnalytics when the app runs on HMS. One instance keeps the context from its
 * first getInstance call and hands it to both SDKs on each call.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.analytics.HiAnalytics;

public class KaaveAnalytics {
    private static KaaveAnalytics instance;
    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored.
     */
    private final Context context;

    public static KaaveAnalytics getInstance(Context context) {
        if(instance == null) {
            instance = new KaaveAnalytics(context);
        }
        return instance;
    }

    private KaaveAnalytics(Context context) {
        super();
        this.context = context;
    }

    public void setUserId(String userId) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            HiAnalytics.getInstance(this.context).setUserId(userId);
        }

        FirebaseAnalytics.getInstance(this.context).setUserId(userId);
    }

    /**
     * The second argument is the property value, stored in HiAnalytics as a user profile entry.
     */
    public void setUserProperty(String key, String userId) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            HiAnalytics.getInstance(this.context).setUserProfile(key, userId);
        }

        FirebaseAnalytics.getInstance(this.context).setUserProperty(key, userId);
    }

    public void logEvent(String eventId, Bundle bundle) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            HiAnalytics.getInstance(this.context).onEvent(eventId, bundle);
        }
        FirebaseAnalytics.getInstance(this.context).logEvent(eventId, bundle);
    }
}
