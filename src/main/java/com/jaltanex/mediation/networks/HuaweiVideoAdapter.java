/*
 * Loads and shows Huawei interstitial and rewarded ads. Each load creates a fresh ad object and
 * stores it in adObject1 only when the load succeeds, then calls onAdReady. Each show method casts
 * adObject1 to its own type and checks isLoaded; if that fails it reports onAdFailToShow. SDK
 * close, click and reward callbacks map to onAdDismiss, onAdClick and onAdComplete.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;

public class HuaweiVideoAdapter extends VideoAdapterBase {

    /**
     * Both inherited singleton flags are cleared, unlike the ironSource video adapter, which sets
     * isSingleton.
     */
    public HuaweiVideoAdapter() {
        isSingleton = false;
        isSingletonForIntAndRewardedBoth = false;
    }

    @Override
    protected void loadInterstitial() {
        final InterstitialAd interstitialAd = new InterstitialAd(AdMediator.getInstance().getContext());
        interstitialAd.setAdId(zoneResponseItem.spaceId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // adObject1 is replaced only on success, so a failed load leaves any earlier
                // object in place.
                adObject1 = interstitialAd;
                onAdReady();
            }

            @Override
            public void onAdFailed(int errorCode) {
                onAdFail();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClosed() {
                // Closing the interstitial is reported as a dismiss. Open, impression and leave
                // events are ignored.
                onAdDismiss();
            }

            @Override
            public void onAdClicked() {
                onAdClick();
            }

            @Override
            public void onAdLeave() {
            }
        });
        interstitialAd.loadAd(new AdParam.Builder().build());
    }

    @Override
    protected void loadVideo() {
        final RewardAd rewardAd = new RewardAd(AdMediator.getInstance().getContext(), zoneResponseItem.spaceId);
        rewardAd.loadAd(new AdParam.Builder().build(), new RewardAdLoadListener() {
            @Override
            public void onRewardAdFailedToLoad(int i) {
                onAdFail();
            }

            @Override
            public void onRewardedLoaded() {
                // The rewarded ad is kept for showVideo. A failed load never touches adObject1.
                adObject1 = rewardAd;
                onAdReady();
            }

        });
    }

    @Override
    protected void showInterstitial() {
        // The cast assumes adObject1 came from loadInterstitial on this instance.
        if(adObject1 != null && ((InterstitialAd) adObject1).isLoaded())
            ((InterstitialAd) adObject1).show();
        else
            onAdFailToShow();
    }

    @Override
    protected void showVideo() {
        // The rewarded ad is shown on the activity that AdMediator supplies, not one passed in.
        if(adObject1 != null && ((RewardAd) adObject1).isLoaded()) {
                ((RewardAd) adObject1).show(AdMediator.getInstance().getActivity(), new RewardAdStatusListener() {
                    @Override
                    public void onRewardAdOpened() {
                    }

                    @Override
                    public void onRewardAdFailedToShow(int i) {
                        onAdFailToShow();
                    }

                    @Override
                    public void onRewardAdClosed() {
                        onAdDismiss();
                    }

                    @Override
                    public void onRewarded(Reward reward) {
                        // Any reward counts as completion; the Reward contents are not read.
                        onAdComplete();
                    }
                });
        } else
            onAdFailToShow();
    }
}
