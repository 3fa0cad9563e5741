/* Stand-in for the Huawei Ads SDK (not served here): result of RewardAd.loadAd; every method does nothing unless overridden. */
package com.huawei.hms.ads.reward;

public abstract class RewardAdLoadListener {
    public void onRewardAdFailedToLoad(int errorCode) {
    }

    public void onRewardedLoaded() {
    }
}
