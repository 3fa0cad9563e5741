/* Stand-in for the Vungle 6.x SDK (not served here): init() succeeds through its callback on the main
   Looper; loadAd() loads the placement and reports it loaded; playAd() reports start and a completed,
   unclicked end (or an error when nothing is loaded). Consent and user fields are only logged. No network. */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {

    public enum Consent { OPTED_IN, OPTED_OUT }

    private static final String TAG = "VungleStub";
    /** Exception code reported when a placement is played that has not loaded. */
    private static final int NO_AD_LOADED = 10;

    private static volatile boolean initialized;
    private static final Set<String> loaded = new HashSet<String>();

    private Vungle() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void init(String appId, Context context, final InitCallback callback) {
        Log.d(TAG, "init " + appId);
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (callback != null) callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (loaded) {
                    loaded.add(placementId);
                }
                if (callback != null) callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        synchronized (loaded) {
            return loaded.contains(placementId);
        }
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean ready;
        synchronized (loaded) {
            ready = loaded.remove(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (!ready) {
                    callback.onError(placementId, new VungleException(NO_AD_LOADED));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }

    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
        Log.d(TAG, "setIncentivizedFields " + userId);
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        Log.d(TAG, "updateConsentStatus " + status + " " + consentMessageVersion);
    }

    public static void updateCCPAStatus(Consent status) {
        Log.d(TAG, "updateCCPAStatus " + status);
    }
}
