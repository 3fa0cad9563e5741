/* Stand-in for the AdColony 4.x SDK (not served here): the interstitial request callbacks; "not filled"
   does nothing unless overridden. */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }
}
