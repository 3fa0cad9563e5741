/*
 * Wraps the Facebook Audience Network interstitial and rewarded video ads behind the mediation
 * base class's load, show and destroy hooks. Each load call builds a new SDK ad object, and its
 * anonymous listener turns SDK callbacks into base-class events such as onAdReady, onAdFail,
 * onAdDismiss, onAdClick and onAdComplete. A successful load stores the ad in adObject1, which the
 * show and destroy methods cast back, so a show should follow a load of the same kind. The
 * rewarded and showRequested flags are set by callbacks and show calls, and they decide how a
 * rewarded video error is reported.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FacebookVideoAdapter extends VideoAdapterBase {

    /**
     * Set when the rewarded video completes; a later error is then not reported as a failure.
     */
    public boolean rewarded;
    /**
     * Set just before an SDK show call, so an error after that point counts as a show failure
     * rather than a load failure.
     */
    public boolean showRequested;

    public FacebookVideoAdapter() {
        isSingleton = false;
        isSingletonForIntAndRewardedBoth = false;
    }

    @Override
    public void loadInterstitial() {
        // The zone's spaceId serves as the SDK placement id.
        final InterstitialAd interstitialAd = new InterstitialAd(AdMediator.getInstance().getContext(), zoneResponseItem.spaceId);
        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
            @Override
            public void onInterstitialDismissed(Ad ad) {
                onAdDismiss();
            }
            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    // Any exception from destroy is only printed, so onAdFail still runs.
                    interstitialAd.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onAdFail();
            }
            @Override
            public void onAdLoaded(Ad ad) {
                // Stored only after a successful load, giving showInterstitial and
                // destroyInterstitial an object to cast back.
                adObject1 = interstitialAd;
                onAdReady();
            }
            @Override
            public void onAdClicked(Ad ad) {
                onAdClick();
            }
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd();
    }

    @Override
    public void destroyInterstitial() {
        if (adObject1 != null) {
            ((InterstitialAd) adObject1).destroy();
        }
    }

    @Override
    public void loadVideo() {
        final RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(AdMediator.getInstance().getContext(), zoneResponseItem.spaceId);

        // When the launch adapter has a non-empty user id, it is attached as reward data with "1"
        // as the second argument; for a null or empty id, no reward data is set.
        String rewardData = FacebookLaunchAdapter.getUserId();
        if (rewardData != null && !rewardData.equals("")) {
            RewardData data = new RewardData(rewardData, "1");
            rewardedVideoAd.setRewardData(data);
        }

        RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoCompleted() {
                rewarded = true;
                onAdComplete();
            }
            @Override
            public void onRewardedVideoClosed() {
                onAdDismiss();
            }
            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    rewardedVideoAd.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Errors after the reward was granted are not reported
                if(!rewarded) {
                    // For example, an error after showVideo called show reports onAdFailToShow,
                    // while an error during loading reports onAdFail.
                    if (showRequested) {
                        onAdFailToShow();
                    } else {
                        onAdFail();
                    }
                }
            }
            @Override
            public void onAdLoaded(Ad ad) {
                adObject1 = ad;
                onAdReady();
            }
            @Override
            public void onAdClicked(Ad ad) {
                onAdClick();
            }
            @Override
            public void onLoggingImpression(Ad ad) {
            }

        };
        rewardedVideoAd.setAdListener(rewardedVideoAdListener);
        rewardedVideoAd.loadAd();
    }

    @Override
    public void showInterstitial() {
        InterstitialAd interstitialAd = ((InterstitialAd) adObject1);
        // A missing, unloaded or invalidated ad reports a show failure instead of calling show.
        if (interstitialAd == null || !interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated()) {
            onAdFailToShow();
        } else {
            showRequested = true;
            interstitialAd.show();
        }
    }

    @Override
    public void showVideo() {
        RewardedVideoAd rewardedVideoAd = ((RewardedVideoAd) adObject1);
        if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded() || rewardedVideoAd.isAdInvalidated()) {
            onAdFailToShow();
        } else {
            showRequested = true;
            rewardedVideoAd.show();
        }
    }

    @Override
    public void destroyVideo() {
        ((RewardedVideoAd)adObject1).destroy();
    }

}
