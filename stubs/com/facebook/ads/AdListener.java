/* Stand-in for the Facebook Audience Network SDK (not served here): the load/click callbacks the app
   registers on a stand-in ad. */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
