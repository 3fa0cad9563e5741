/*
 * Lazily created singleton that configures the AdColony SDK and caches one interstitial ad per
 * placement. configure registers every placement's zone id with the SDK and tags the user with the
 * app's installation id. requestAd asks the SDK for an ad only when the backend's ad-network map
 * includes AC. A filled request stores the ad in a static map keyed by placement, and an unfilled
 * one drops that entry. getAd reads the map and can clear the entry, so a later call returns null
 * until a new request fills it.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdColonyHelper {

    private static String TAG = AdColonyHelper.class.getSimpleName();

    private final String ADCOLONY_APP_ID = "ADCOLONY_APP_ID_PLACEHOLDER";

    public enum AdColonyPlacement {
        NOTIFICATION_REWARDED("ADCOLONY_ZONE_ID_NOTIFICATION_REWARDED"),
        POSTSUBMISSION("ADCOLONY_ZONE_ID_POSTSUBMISSION"),
        POSTSUBMISSION_REWARDED("ADCOLONY_ZONE_ID_POSTSUBMISSION_REWARDED");

        private String zoneId;

        AdColonyPlacement(String value) {
            zoneId = value;
        }

        public String getZoneId() {
            return zoneId;
        }
    }

    private static AdColonyHelper instance;

    /**
     * Static, so every caller shares the cache; each placement holds only the most recently filled
     * ad.
     */
    private static Map<AdColonyPlacement, AdColonyInterstitial> placements = new HashMap<>();

    private AdColonyHelper() {
    }

    public static AdColonyHelper getInstance() {
        if (instance == null) {
            instance = new AdColonyHelper();
        }
        return instance;
    }

    public void configure(Activity activity) {
        List<String> zoneIds = new LinkedList<>();
        // Every enum constant's zone id is passed, so a placement added to the enum is registered
        // without other changes.
        for (AdColonyPlacement placement : AdColonyPlacement.values()) {
            zoneIds.add(placement.getZoneId());
        }

        Log.d(TAG, "AdColony is being configured ...");
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        AdColonyAppOptions appOptions = new AdColonyAppOptions();
        // The installation id is read here without a null check, unlike in ZennenixHelperService.
        appOptions.setUserID(app.getInstallationId());

        AdColony.configure(activity, appOptions, ADCOLONY_APP_ID, zoneIds.toArray(new String[0]));
    }

    public boolean isEnabled() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Only the presence of the AC key counts; its mapped value is not checked.
        return app.getAdNetworks().keySet().contains(KaaveFaliAPIClient.AdNetwork.AC);
    }

    public void requestAd(final AdColonyPlacement placement) {
        if (!isEnabled()) {
            Log.d(TAG, "AdColony ads are disabled by the backend");
            return;
        }

        Log.d(TAG, "AdColony requesting ad for placement " + placement);
        AdColony.requestInterstitial(placement.getZoneId(), new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                Log.d(TAG, "AdColony ad filled for placement " + placement);
                // A later fill replaces any ad still cached for this placement.
                placements.put(placement, ad);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                Log.d(TAG, "AdColony ad NOT filled for placement " + placement);
                // Clears any earlier cached ad, so getAd returns null for this placement until a
                // later request is filled.
                placements.remove(placement);
            }
        });
    }

    public AdColonyInterstitial getAd(final AdColonyPlacement placement, boolean remove) {
        AdColonyInterstitial ad = placements.get(placement);
        // With remove false the same ad stays cached and is returned again on the next call.
        if (remove) {
            placements.remove(placement);
        }
        return ad;
    }

}
