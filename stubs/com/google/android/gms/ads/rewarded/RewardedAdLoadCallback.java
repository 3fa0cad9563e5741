/* Stand-in for Google Play services ads (not served here): the rewarded load callbacks the app
   overrides; the defaults do nothing. */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
