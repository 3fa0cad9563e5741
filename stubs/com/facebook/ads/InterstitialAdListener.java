/* Stand-in for the Facebook Audience Network SDK (not served here): interstitial callbacks on top of
   AdListener (display, impression, dismiss). */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onLoggingImpression(Ad ad);
}
