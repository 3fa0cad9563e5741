/* Stand-in for the AdColony 2.x SDK (not served here): the ad availability callback the app implements;
   nothing in the stand-ins calls it. */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
