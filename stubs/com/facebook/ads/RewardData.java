/* Stand-in for the Facebook Audience Network SDK (not served here): the user id and currency the app
   attaches to a rewarded video; kept on the ad, nothing is sent anywhere. */
package com.facebook.ads;

public class RewardData {
    final String userId;
    final String currency;

    public RewardData(String userId, String currency) {
        this.userId = userId;
        this.currency = currency;
    }
}
