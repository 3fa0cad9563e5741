/* Stand-in for the Huawei Ads SDK (not served here): the reward granted by a rewarded ad. */
package com.huawei.hms.ads.reward;

public class Reward {

    Reward() {
    }
}
