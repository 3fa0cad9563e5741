/* Stand-in for the AdColony 4.x SDK (not served here): a filled interstitial for a zone, as handed to
   onRequestFilled. */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;

    AdColonyInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }
}
