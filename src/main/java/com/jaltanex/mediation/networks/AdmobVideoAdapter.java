package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdMob (and AdX) interstitial and rewarded adapter. adObject1 holds the loaded InterstitialAd or
 * RewardedAd; the item's spaceId is the ad unit id. Rewarded loads share one singleton key per
 * network (see MediatorManager), interstitials one per placement.
 */
public class AdmobVideoAdapter extends VideoAdapterBase {

    public AdmobVideoAdapter() {
        isSingleton = true;
        isSingletonForIntAndRewardedBoth = false;
        isSingletonForPlacement = true;
    }

    @Override
    protected void loadInterstitial() {
        final InterstitialAd interstitialAd = new InterstitialAd(AdMediator.getInstance().getContext());
        interstitialAd.setAdUnitId(zoneResponseItem.spaceId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adObject1 = interstitialAd;
                onAdReady();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                onAdFail();
            }

            @Override
            public void onAdClicked() {
                onAdClick();
            }

            @Override
            public void onAdClosed() {
                onAdDismiss();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void loadVideo() {
        final RewardedAd rewardedAd = new RewardedAd(AdMediator.getInstance().getContext(), zoneResponseItem.spaceId);
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                adObject1 = rewardedAd;
                onAdReady();
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                onAdFail();
            }
        });
    }

    @Override
    protected void showInterstitial() {
        InterstitialAd interstitialAd = (InterstitialAd) adObject1;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            onAdFailToShow();
        }
    }

    @Override
    protected void showVideo() {
        RewardedAd rewardedAd = (RewardedAd) adObject1;
        if (rewardedAd == null || !rewardedAd.isLoaded() || AdMediator.getInstance().getActivity() == null) {
            onAdFailToShow();
            return;
        }
        rewardedAd.show(AdMediator.getInstance().getActivity(), new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                onAdComplete();
            }

            @Override
            public void onRewardedAdClosed() {
                onAdDismiss();
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                onAdFailToShow();
            }
        });
    }

    @Override
    protected void destroyInterstitial() {
        if (adObject1 != null) {
            ((InterstitialAd) adObject1).setAdListener(null);
        }
        adObject1 = null;
    }

    @Override
    protected void destroyVideo() {
        adObject1 = null;
    }
}
