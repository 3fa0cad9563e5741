/*
 * Records the last ad availability the AdColony SDK reported for each zone, so callers can check
 * whether a zone has an ad ready.
 */
package com.pelsalia.kaavefali;

import com.jirbo.adcolony.AdColonyAdAvailabilityListener;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAvailability implements AdColonyAdAvailabilityListener {
    public AdColonyAvailability() {
    }

    private Map<String, Boolean> zones = new HashMap<String, Boolean>();

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        zones.put(zoneId, available);
    }

    public boolean hasAvailableAd(String zoneId) {
        // Zones never reported answer false.
        return zones.get(zoneId) != null ? zones.get(zoneId) : false;
    }


}
