/*
 * Adapts MoPub interstitial and rewarded ads to the mediation VideoAdapterBase. Each load first
 * checks the launcher registered under the MO network key; if it has not completed, a listener
 * re-runs the same load on onReset or reports failure, and the method returns. An interstitial is
 * kept in adObject1 only when it loads and reports ready; otherwise it is destroyed and failure is
 * reported. Rewarded ads go through MoPub's static MoPubRewardedAds API keyed by the zone's
 * spaceId, with one global listener. MoPub callbacks map onto onAdReady, onAdFail, onAdClick,
 * onAdDismiss and onAdComplete.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.StatusListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAdManager;
import com.mopub.mobileads.MoPubRewardedAds;

import java.util.Set;

public class MopubVideoAdapter extends VideoAdapterBase {
    public MopubVideoAdapter() {
        isSingleton = true;
        isSingletonForIntAndRewardedBoth = false;
    }

    @Override
    protected void destroyInterstitial() {
        // Destroys the stored interstitial and clears its listener; any exception is printed and
        // ignored. adObject1 itself is left unchanged.
        MoPubInterstitial interstitial = (MoPubInterstitial) adObject1;
        if (interstitial != null) {
            try {
                interstitial.destroy();
                interstitial.setInterstitialAdListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void loadInterstitial() {

        if (!AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).isLaunchAdNetworkCompletedSuccessfully) {
            AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).setLaunchListener(new StatusListener() {
                @Override
                public void onReset() {
                    loadInterstitial();
                }

                @Override
                public void onFailed(String error) {
                    onAdFail();
                }
            });
            return;

        }

        // Created with the mediator's current activity and the zone's spaceId.
        final MoPubInterstitial interstitialAd = new MoPubInterstitial(AdMediator.getInstance().getActivity(), zoneResponseItem.spaceId);
        interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // A loaded callback on an ad that is not ready is treated as a failure, and that
                // ad is destroyed.
                if (interstitialAd.isReady()) {
                    adObject1 = interstitialAd;
                    onAdReady();
                } else {
                    try {
                        interstitialAd.destroy();
                        interstitialAd.setInterstitialAdListener(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onAdFail();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                try {
                    interstitialAd.destroy();
                    interstitialAd.setInterstitialAdListener(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onAdFail();
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                onAdClick();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                onAdDismiss();
            }
        });

        // Keywords are built the same way as in the native adapter: age 30 and gender 0 give
        // "m_age:30,m_gender:m"; age 0 and gender 1 give "m_gender:f".
        String k = "";
        if (AdMediator.getInstance().getAge() > 0) {
            k = "m_age:" + AdMediator.getInstance().getAge();
        }
        int g = AdMediator.getInstance().getGender();

        switch (g) {
            case 0:
                k += (k.length() > 0 ? "," : "") + "m_gender:m";
                break;
            case 1:
                k += (k.length() > 0 ? "," : "") + "m_gender:f";
                break;
        }

        // An empty string, from age 0 and a gender other than 0 or 1, sets no keywords.
        if (k.length() > 0) {
            interstitialAd.setKeywords(k);
        }
        interstitialAd.load();
    }

    @Override
    protected void loadVideo() {

        if (!AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).isLaunchAdNetworkCompletedSuccessfully) {
            AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).setLaunchListener(new StatusListener() {
                @Override
                public void onReset() {
                    loadVideo();
                }

                @Override
                public void onFailed(String error) {
                    onAdFail();
                }
            });
            return;
        }
        // MoPub is given the mediator's activity before the rewarded request is made.
        MoPub.onCreate(AdMediator.getInstance().getActivity());


        MoPubRewardedAdListener rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String s) {
                onAdReady();
            }

            @Override
            public void onRewardedAdLoadFailure(String s, MoPubErrorCode moPubErrorCode) {
                onAdFail();
            }

            @Override
            public void onRewardedAdStarted(String s) {
            }

            // A show error is reported through onAdFail like a load failure.
            @Override
            public void onRewardedAdShowError(String s, MoPubErrorCode moPubErrorCode) {
                onAdFail();
            }

            @Override
            public void onRewardedAdClicked(String s) {
                onAdClick();
            }

            @Override
            public void onRewardedAdClosed(String s) {
                onAdDismiss();
            }

            @Override
            public void onRewardedAdCompleted(Set<String> set, MoPubReward moPubReward) {
                onAdComplete();
            }
        };

        // The listener is set on the static API, so it replaces any listener set by an earlier
        // load and receives events for every rewarded ad unit.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener);

        final String userId = MopubLaunchAdapter.getUserId();
        // A user id is attached only when it is non-null and non-empty; the other three request
        // parameters are passed as null.
        if (userId != null && !userId.equals("")) {
            MoPubRewardedAdManager.RequestParameters requestParameters = new MoPubRewardedAdManager.RequestParameters(null, null,
                    null, userId);
            MoPubRewardedAds.loadRewardedAd(zoneResponseItem.spaceId, requestParameters);
        } else {
            MoPubRewardedAds.loadRewardedAd(zoneResponseItem.spaceId);
        }
    }

    /**
     * Requires adObject1 to hold a ready interstitial from a successful loadInterstitial.
     */
    @Override
    protected void showInterstitial() {
        ((MoPubInterstitial) adObject1).show();
    }

    @Override
    protected void showVideo() {
        // Shows whatever rewarded ad MoPub holds for this spaceId.
        MoPubRewardedAds.showRewardedAd(zoneResponseItem.spaceId);
    }

    @Override
    protected void resetAdState() {
    }

    /**
     * Returns false.
     */
    @Override
    public boolean isSafeForCache() {
        return false;
    }

}
