/* Stand-in for the ironSource SDK, demand-only API (not served here): instances load as soon as they are
   requested and report ready through the registered listener on the main Looper; a shown instance reports
   opened, (rewarded,) closed. Settings are only written to the log. No network. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static final String TAG = "IronSourceStub";
    /** Error code reported when an instance is shown that has not loaded. */
    private static final int NO_ADS_TO_SHOW = 509;

    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<String> readyInterstitials = new HashSet<String>();
    private static final Set<String> readyRewarded = new HashSet<String>();

    private IronSource() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "initISDemandOnly " + appKey + " " + Arrays.toString(adUnits));
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (readyInterstitials) {
                    readyInterstitials.add(instanceId);
                }
                if (interstitialListener != null) interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        synchronized (readyInterstitials) {
            return readyInterstitials.contains(instanceId);
        }
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final boolean ready;
        synchronized (readyInterstitials) {
            ready = readyInterstitials.remove(instanceId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener l = interstitialListener;
                if (l == null) return;
                if (!ready) {
                    l.onInterstitialAdShowFailed(instanceId, new IronSourceError(NO_ADS_TO_SHOW, "no ad to show"));
                    return;
                }
                l.onInterstitialAdOpened(instanceId);
                l.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (readyRewarded) {
                    readyRewarded.add(instanceId);
                }
                if (rewardedListener != null) rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        synchronized (readyRewarded) {
            return readyRewarded.contains(instanceId);
        }
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final boolean ready;
        synchronized (readyRewarded) {
            ready = readyRewarded.remove(instanceId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyRewardedVideoListener l = rewardedListener;
                if (l == null) return;
                if (!ready) {
                    l.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(NO_ADS_TO_SHOW, "no ad to show"));
                    return;
                }
                l.onRewardedVideoAdOpened(instanceId);
                l.onRewardedVideoAdRewarded(instanceId);
                l.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    public static void setConsent(boolean consent) {
        Log.d(TAG, "setConsent " + consent);
    }

    public static void setMetaData(String key, String value) {
        Log.d(TAG, "setMetaData " + key + "=" + value);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void setAdaptersDebug(boolean enabled) {
        Log.d(TAG, "setAdaptersDebug " + enabled);
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
