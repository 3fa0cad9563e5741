/*
 * Forwards crash-report user ids, log lines, exceptions and custom keys to Firebase Crashlytics,
 * and also to Huawei AGConnect Crash when the app runs on HMS. A stateless singleton whose methods
 * check the service type on every call.
 */
package com.pelsalia.kaavefali;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.agconnect.crash.AGConnectCrash;

public class KaaveCrash {
    private static KaaveCrash instance;

    public static KaaveCrash getInstance() {
        if (instance == null) {
            instance = new KaaveCrash();
        }
        return instance;
    }

    private KaaveCrash() {
    }

    public void setUserId(String userId) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            AGConnectCrash.getInstance().setUserId(userId);
        }

        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public void log(String msg) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            AGConnectCrash.getInstance().log(msg);
        }

        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * AGConnect receives the exception's toString as a plain log line, while Crashlytics records
     * it as a non-fatal exception with its stack trace.
     */
    public void log(Exception e) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            AGConnectCrash.getInstance().log(e.toString());
        }

        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public void setCustomKey(String key, String value) {
        if(KaaveFaliApplication.getPlayServiceType() == KaaveFaliApplication.PlayServiceType.HMS) {
            AGConnectCrash.getInstance().setCustomKey(key, value);
        }

        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
