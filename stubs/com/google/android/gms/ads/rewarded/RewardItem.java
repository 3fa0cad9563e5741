/* Stand-in for Google Play services ads (not served here): the reward handed to onUserEarnedReward;
   the app reads nothing from it. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
