/* Stand-in for the Facebook Audience Network SDK (not served here): rewarded video callbacks on top of
   AdListener (impression, reward earned, closed). */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();

    void onLoggingImpression(Ad ad);
}
