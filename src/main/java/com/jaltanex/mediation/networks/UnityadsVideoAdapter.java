/*
 * Serves Unity Ads video and interstitial ads, with interstitial calls passed to the video path.
 * loadVideo registers a placement listener on the UA launch adapter and then checks the SDK state.
 * If the result is not yet known, waitingForReady stays set until that listener consumes the first
 * ready or fail event. showVideo plays the zone item's own placement, or else any ready placement
 * of equal priority in the same zone. When nothing can be shown, it records a missed impression
 * before reporting the failure.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdEventListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;

import java.util.ArrayList;

public class UnityadsVideoAdapter extends VideoAdapterBase {

    private boolean adReady=false;
    /**
     * True while a load waits for a launcher callback; cleared by the first ready or fail event so
     * only one result is reported.
     */
    private boolean waitingForReady;

    public UnityadsVideoAdapter() {
        isSingleton=true;
        isSingletonForIntAndRewardedBoth=false;
        isSingletonForPlacement=true;
    }

    @Override
    protected void loadInterstitial() {
        loadVideo();
    }

    @Override
    protected void showInterstitial() {
        showVideo();
    }

    @Override
    public void loadVideo() {
        final String key=zoneResponseItem.spaceId;
        // The listener is registered before the SDK checks, so a ready event raised during
        // initialization still reaches this load.
        AdapterManager.getInstance().loadLauncher(AdNetwork.UA.getKey())
                .setListenerForPlacement(key, new AdEventListener() {
            @Override
            public void onStatusCode(int statusCode) {
            }

            @Override
            public void onFail(int statusCode) {
                // Reported for a pending load whether or not the placement was ever ready
                if (waitingForReady) {
                    if (!waitingForReady) return;
                    // Clearing the flag before reporting makes any later fail or ready event for
                    // this load a no-op.
                    waitingForReady =false;
                    onAdFail(AdNetwork.UA.getKey(),key);
                }
            }
            @Override
            public void onReady(String key,int statusCode) {
                // Ready events that arrive with no pending load are ignored, which keeps onAdReady
                // to one call per load.
                if (!waitingForReady) return;
                waitingForReady =false;
                adReady=true;
                onAdReady();
            }
            @Override
            public void onClicked(String key) { onAdClick(); }
            @Override
            public void onDismiss(String key) { onAdDismiss(); }
            @Override
            public void onComplete(String key) { onAdComplete(); }
        });
        // The SDK has not started yet, so the outcome comes later through the registered listener.
        if (!UnityAds.isInitialized()) {
            waitingForReady=true;
            return;
        }
        // An already ready placement is reported at once, without setting the pending flag.
        if (UnityAds.isReady(key)) {
            adReady=true;
            onAdReady();
        }
        else {
            // NO_FILL and DISABLED fail immediately; any other state waits for a launcher
            // callback.
            if (UnityAds.getPlacementState(key)==UnityAds.PlacementState.NO_FILL
                    || UnityAds.getPlacementState(key)==UnityAds.PlacementState.DISABLED)
                onAdFail(AdNetwork.UA.getKey(),key);
            else waitingForReady =true;
        }
    }

    @Override
    public void showVideo() {
        String key=zoneResponseItem.spaceId;
        if (UnityAds.isReady(key)) {
            showUnityAd(key);
        }
        else { // Try other placement keys for the same zone if they're ready.
            try {
                ArrayList<AdMediatorZoneResponseItem> zoneItems
                        = AdapterManager.getInstance().getZoneItems(zoneResponseItem.zoneId);
                // Example: with zone items of priority 1, 2 and 2 and this item at priority 2,
                // only the two priority-2 items are checked, in list order. The first ready one is
                // shown.
                for (int i=0;i<zoneItems.size();i++) {
                    if (zoneItems.get(i).priority==zoneResponseItem.priority) {
                        if (UnityAds.isReady(zoneItems.get(i).spaceId)) {
                            showUnityAd(zoneItems.get(i).spaceId);
                            return;
                        }
                    }
                }
            }
            catch (Exception e) {
                // An exception while fetching or scanning the zone items falls through to the
                // missed-impression report below.
                e.printStackTrace();
            }
            // Send unimpression here
            MediationMetaData missedImpressionMetaData = new MediationMetaData(AdMediator.getInstance().getContext());
            // Reached only when no placement could be shown; the ordinal 1 is committed as a
            // missed impression, and then the failure is reported.
            missedImpressionMetaData.setMissedImpressionOrdinal(1);
            missedImpressionMetaData.commit();

            onAdFailToShow();
        }
    }

    private void showUnityAd(String key) {
        // The impression ordinal is committed and the launcher's user id refreshed before the show
        // call, so both are in place when playback starts.
        MediationMetaData impressionMetaData = new MediationMetaData(AdMediator.getInstance().getContext());
        impressionMetaData.setOrdinal(1);
        impressionMetaData.commit();

        AdapterManager.getInstance().loadLauncher(AdNetwork.UA.getKey())
                .setUserId(AdMediator.getInstance().getUserId());
        UnityAds.show(AdMediator.getInstance().getActivity(),key);
    }

    @Override
    public boolean isSafeForCache() {
        return false;
    }

}
