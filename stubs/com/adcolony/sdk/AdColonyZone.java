/* Stand-in for the AdColony 4.x SDK (not served here): a zone, as handed to onRequestNotFilled (the
   stand-in fills every request, so none is created). */
package com.adcolony.sdk;

public class AdColonyZone {
    private AdColonyZone() {
    }
}
