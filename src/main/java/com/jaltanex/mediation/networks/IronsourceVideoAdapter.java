/*
 * Loads and shows ironSource demand-only interstitial and rewarded ads through the launcher
 * registered for AdNetwork.IS. Each load registers an AdEventListener on the launcher under a
 * prefixed key. If ironSource already has the instance ready, it reports ready at once. Otherwise
 * it sets loadPending and requests a load, and the listener forwards ready or fail only while
 * loadPending is set, so each request reports at most once. Show methods check readiness again
 * before calling the SDK.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.listener.AdEventListener;
import com.jaltanex.mediation.listener.StatusListener;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.ironsource.mediationsdk.IronSource;

public class IronsourceVideoAdapter extends VideoAdapterBase {

    /**
     * One flag serves both interstitial and rewarded loads on this instance.
     */
    private boolean loadPending;

    public IronsourceVideoAdapter() {
        isSingleton = true;
        isSingletonForIntAndRewardedBoth = false;
        isSingletonForPlacement = true;
    }

    /**
     * No cleanup here; ad objects stay inside the ironSource SDK.
     */
    @Override
    protected void destroyVideo() {
        //skip
    }

    @Override
    protected void destroyInterstitial() {
        //skip
    }

    @Override
    protected void loadInterstitial() {
        final String zoneId = zoneResponseItem.spaceId;
        // The listener is registered before the load call, so a quick ready or fail callback still
        // finds it.
        AdapterManager.getInstance().loadLauncher(AdNetwork.IS.getKey()).setListenerForPlacement("interstitial"+zoneId, new AdEventListener() {
            @Override
            public void onReady(String adNetwork, int pId) {
                // Late or repeated callbacks after the pending load has been settled are ignored.
                if(!loadPending)
                    return;
                loadPending = false;
                onAdReady();
            }

            @Override
            public void onFail(int errorCode) {
                if(!loadPending)
                    return;
                loadPending = false;
                onAdFail(AdNetwork.IS.getKey(), "interstitial"+zoneId);
            }

            @Override
            public void onStatusCode(int errorCode) {
               // onStatusCode carries show failures, so it maps to fail-to-show rather than to a
               // load failure.
               onAdFailToShow(AdNetwork.IS.getKey(), "interstitial"+zoneId);
            }

            @Override
            public void onComplete(String adNetwork) {
            }

            @Override
            public void onDismiss(String adNetwork) {
               onAdDismiss();
            }

            @Override
            public void onClicked(String adNetwork) {
               onAdClick();
            }
        });

        // When the instance is already ready, loadPending stays false and no new load is
        // requested.
        if(IronSource.isISDemandOnlyInterstitialReady(zoneId)) {
            onAdReady();
        } else {
            loadPending = true;
            IronSource.loadISDemandOnlyInterstitial(zoneId);
        }
    }

    @Override
    protected void loadVideo() {
        // Rewarded loads wait for the launcher to finish launching; interstitial loads do not
        // check this. When the launcher calls onReset, loadVideo runs again and repeats the check.
        if(!AdapterManager.getInstance().loadLauncher(AdNetwork.IS.getKey()).isLaunchAdNetworkCompletedSuccessfully) {
            //launchAdNetwork yet not completed
            AdapterManager.getInstance().loadLauncher(AdNetwork.IS.getKey()).setLaunchListener(new StatusListener() {
                @Override
                public void onFailed(String adNetwork) {
                   onAdFail();
                }
                @Override
                public void onReset() {
                    loadVideo();
                }
            });
            return;
        }

        final String zoneId = zoneResponseItem.spaceId;
        AdapterManager.getInstance().loadLauncher(AdNetwork.IS.getKey()).setListenerForPlacement("rewarded"+zoneId, new AdEventListener() {
            @Override
            public void onReady(String adNetwork, int pId) {
                if(!loadPending)
                    return;
                loadPending = false;
                onAdReady();
            }

            @Override
            public void onFail(int errorCode) {
                if(!loadPending)
                    return;
                loadPending = false;
                onAdFail(AdNetwork.IS.getKey(), "rewarded"+zoneId);
            }

            @Override
            public void onStatusCode(int errorCode) {
               onAdFailToShow(AdNetwork.IS.getKey(), "rewarded"+zoneId);
            }

            @Override
            public void onComplete(String adNetwork) {
                onAdComplete();
            }

            @Override
            public void onDismiss(String adNetwork) {
                onAdDismiss();
            }

            @Override
            public void onClicked(String adNetwork) {
                onAdClick();
            }
        });

        // The same ready-or-load logic as loadInterstitial, using the rewarded availability check.
        if(IronSource.isISDemandOnlyRewardedVideoAvailable(zoneId)) {
            onAdReady();
        } else {
            loadPending = true;
            IronSource.loadISDemandOnlyRewardedVideo(zoneId);
        }
    }

    @Override
    protected void showInterstitial() {
        // If the ad is not ready, fail-to-show is reported with the key, for example
        // "interstitial" plus spaceId, or "" when there is no zone item.
        if(IronSource.isISDemandOnlyInterstitialReady(zoneResponseItem.spaceId))
            IronSource.showISDemandOnlyInterstitial(zoneResponseItem.spaceId);
        else
            onAdFailToShow(AdNetwork.IS.getKey(), (zoneResponseItem != null) ? "interstitial"+zoneResponseItem.spaceId : "");
    }

    @Override
    protected void showVideo() {
        if(IronSource.isISDemandOnlyRewardedVideoAvailable(zoneResponseItem.spaceId))
            IronSource.showISDemandOnlyRewardedVideo(zoneResponseItem.spaceId);
        else
             onAdFailToShow(AdNetwork.IS.getKey(), (zoneResponseItem != null) ? "rewarded"+zoneResponseItem.spaceId : "");
    }
}
