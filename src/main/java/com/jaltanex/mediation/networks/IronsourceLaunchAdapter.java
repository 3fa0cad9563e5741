/*
 * Starts ironSource in demand-only mode for rewarded video and interstitials, and routes its
 * per-instance callbacks to the listeners in placementListeners. Each key is "rewarded" or
 * "interstitial" followed by the instance ID, the same keys IronsourceVideoAdapter registers. GDPR
 * consent and CCPA metadata are set before initISDemandOnly. Launch success is signalled by a
 * fixed 3-second timer, not by an SDK callback.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

public class IronsourceLaunchAdapter extends LaunchAdapter {

    //constructor
    public IronsourceLaunchAdapter() {
        super(true, 1, 11, true, "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO");
    }

    @Override
    public void launch(Activity activity, String[] key) {

        // The adapter is marked launched before any SDK work starts.
        setAsLaunched();

        setUserId(AdMediator.getInstance().getUserId());

        IronSource.setISDemandOnlyRewardedVideoListener(new ISDemandOnlyRewardedVideoListener() {
            @Override
            public void onRewardedVideoAdLoadSuccess(String instanceId) {
                // Any rewarded load result, success or failure, also sets the completed flag. This
                // can happen before the 3-second timer fires.
                isLaunchAdNetworkCompletedSuccessfully = true;
                // For example, instance ID "5" maps to the listener key "rewarded5". Events for
                // keys with no registered listener are dropped.
                String zoneId = "rewarded"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onReady(AdNetwork.IS.getKey(),0);
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
                isLaunchAdNetworkCompletedSuccessfully = true;
                String zoneId = "rewarded"+instanceId;
                // A rewarded load failure is always reported as ERR_NO_FILL. The interstitial path
                // instead forwards the SDK error code.
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onFail(AdMediator.ERR_NO_FILL);
            }

            @Override
            public void onRewardedVideoAdOpened(String instanceId) {
            }

            @Override
            public void onRewardedVideoAdClosed(String instanceId) {
                String zoneId = "rewarded"+instanceId;
                if (placementListeners.containsKey(zoneId))
                   placementListeners.get(zoneId).onDismiss( AdNetwork.IS.getKey());
            }

            @Override
            public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
                String zoneId = "rewarded"+instanceId;
                // Show failures reach the placement listener through onStatusCode with the SDK's
                // error code.
                if (placementListeners.containsKey(zoneId))
                   placementListeners.get(zoneId).onStatusCode(ironSourceError.getErrorCode());

            }

            @Override
            public void onRewardedVideoAdRewarded(String instanceId) {
                String zoneId = "rewarded"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onComplete( AdNetwork.IS.getKey());
            }

            @Override
            public void onRewardedVideoAdClicked(String instanceId) {
                String zoneId = "rewarded"+instanceId;
                if (placementListeners.containsKey(zoneId))
                   placementListeners.get(zoneId).onClicked(AdNetwork.IS.getKey());
            }
        });

        IronSource.setISDemandOnlyInterstitialListener(new ISDemandOnlyInterstitialListener() {
            @Override
            public void onInterstitialAdReady(String instanceId) {
                // Interstitial callbacks use the "interstitial" prefix and do not change the
                // launch-completed flag.
                String zoneId = "interstitial"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onReady(AdNetwork.IS.getKey(),0);
            }

            @Override
            public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
                String zoneId = "interstitial"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onFail(ironSourceError.getErrorCode());
            }

            @Override
            public void onInterstitialAdOpened(String instanceId) {
            }

            @Override
            public void onInterstitialAdClosed(String instanceId) {
                String zoneId = "interstitial"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onDismiss( AdNetwork.IS.getKey());
            }

            @Override
            public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
                String zoneId = "interstitial"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onStatusCode(ironSourceError.getErrorCode());
            }

            @Override
            public void onInterstitialAdClicked(String instanceId) {
                String zoneId = "interstitial"+instanceId;
                if (placementListeners.containsKey(zoneId))
                    placementListeners.get(zoneId).onClicked( AdNetwork.IS.getKey());
            }
        });

        try {
            // GDPR consent follows the personalized-ad setting. Exceptions are printed and launch
            // continues.
            if (AdMediator.getInstance().getConfig().showPersonalizedAdForGDPR())
                IronSource.setConsent(true);
            else
                IronSource.setConsent(false);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        //for CCPA
        try {
            // The "do_not_sell" value is the inverse of the CCPA personalized setting:
            // personalized gives "false".
            if (AdMediator.getInstance().getConfig().showPersonalizedAdForCCPA())
                IronSource.setMetaData("do_not_sell", "false");
            else
                IronSource.setMetaData("do_not_sell", "true");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // key[0] is used as the SDK key, so key must have at least one element. Only the rewarded
        // video and interstitial units are initialized.
        IronSource.initISDemandOnly(activity, key[0], IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);

        // After 3000 ms on the main thread, launch is marked complete and listeners are notified,
        // whatever the outcome of initialization.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isLaunchAdNetworkCompletedSuccessfully = true;
                sendSuccessToLaunchListeners();
            }
        }, 3000);
        IronSource.setAdaptersDebug(false);

    }

    @Override
    public void onPause(Activity activity) {
        // Lifecycle events are forwarded unless ignoreInLifeCycle excludes the activity.
        if(!ignoreInLifeCycle(activity))
            IronSource.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        if(!ignoreInLifeCycle(activity))
            IronSource.onResume(activity);
    }

    @Override
    public void setUserId(String userId) {
        try {
            // A null or empty user ID leaves the SDK's user ID unchanged.
            if (userId != null && !userId.equals(""))
                IronSource.setUserId(userId);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String getVersion() {
        return "7.1.1";
    }

}
