/* Stand-in for the AdColony 4.x SDK (not served here): receives the bidding signal string. */
package com.adcolony.sdk;

public interface AdColonySignalsListener {
    void onSuccess(String signals);
}
