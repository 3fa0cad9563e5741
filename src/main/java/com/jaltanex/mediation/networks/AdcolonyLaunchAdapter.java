/*
 * Starts the AdColony SDK for the mediation layer and keeps its user id in step. launch reads the
 * bidding config, sets GDPR and CCPA privacy options, and configures the SDK with the app id and
 * zone ids passed in. It then tells launch listeners of success after a 1.5 second main-thread
 * delay, or of failure at once. setUserId can run later and updates whatever app options the SDK
 * holds.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonySignalsListener;
import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.adapter.LaunchAdapter;

public class AdcolonyLaunchAdapter extends LaunchAdapter {

    public AdcolonyLaunchAdapter() {
        super(true, 2, 14, true, "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO");
    }

    /**
     * Filled by launch from the bid config in this order: app id, default zone, then banner,
     * native, video and interstitial zone ids.
     */
    String zoneId,bannerZoneId,nativeZoneId,videoZoneId,interstitialZoneId,appId;

    @Override
    public String getVersion() {
        return AdColony.getSDKVersion();
    }

    @Override
    public void launch(Activity activity, String[] appIdAndPlacements) {

        setAsLaunched();

        String[] config = AdMediator.getInstance().getConfig().getBidConfig(AdNetwork.AC.getKey());
        // A missing config, or an app or default zone id shorter than three characters, only sets
        // hasBiddingError; launch still goes on with the ids passed in.
        if(config == null)  {
            hasBiddingError = true;
        } else {
            appId = config[0];
            zoneId = config[1];
            bannerZoneId = config[2];
            nativeZoneId = config[3];
            videoZoneId = config[4];
            interstitialZoneId = config[5];
            if (appId == null || zoneId == null || appId.length() < 3 || zoneId.length() < 3) {
                hasBiddingError = true;
            }
        }

        // Element 0 is the app id and the rest are zone ids, so the input needs at least one
        // element; {app, z1, z2} gives zoneIDs {z1, z2}.
        String[] zoneIDs = new String[appIdAndPlacements.length - 1];
        System.arraycopy(appIdAndPlacements, 1, zoneIDs, 0, appIdAndPlacements.length - 1);

        final AdColonyAppOptions options = new AdColonyAppOptions();
        // Both consent strings are "1" only when the stored consent is exactly "1", else "0". If
        // reading the config throws, for example on a null consent, the remaining privacy settings
        // are skipped but configure still runs.
        try {
            options.setPrivacyFrameworkRequired("GDPR", AdMediator.getInstance().getConfig().isGDPRRequired());
            options.setPrivacyConsentString("GDPR", AdMediator.getInstance().getConfig().getUserConsent().equals("1") ? "1" : "0");
            options.setPrivacyFrameworkRequired("CCPA", AdMediator.getInstance().getConfig().isCCPARequired());
            options.setPrivacyConsentString("CCPA", !AdMediator.getInstance().getConfig().getUserConsent().equals("1") ? "0" : "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A false result from configure leads to the immediate failure callback below.
        hasLaunchError = !AdColony.configure(activity, options, appIdAndPlacements[0], zoneIDs);
        // Signals are collected whether or not the configuration succeeded; the result is not used
        AdColony.getSDKVersion();
        AdColony.collectSignals(new AdColonySignalsListener() {
            @Override
            public void onSuccess(final String s) {
              if (s != null) {
                  s.replaceAll("[\\t\\n\\r]+", "");
              }
            }
        });

        if (! hasLaunchError) {
            // The mediator's user id is copied into the options only when it is non-empty.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String userId = AdMediator.getInstance().getUserId();
                    if (userId != null && !userId.equals("")) {
                        options.setUserID(userId);
                    }
                    isLaunchAdNetworkCompletedSuccessfully = true;
                    sendSuccessToLaunchListeners();
                }
            }, 1500L);
        } else {
            sendFailToLaunchListeners();
        }

    }

    @Override
    public void setUserId(String userId) {
        try {
            // Null or empty ids are ignored. Existing options are updated only when they exist and
            // hold a different id. When no options exist, new options holding just this id are set.
            if (userId != null && !userId.equals("")) {
                if (AdColony.getAppOptions()!=null && !AdColony.getAppOptions().getUserID().equals(userId)) {
                    AdColonyAppOptions options = AdColony.getAppOptions();
                    options.setUserID(userId);
                    AdColony.setAppOptions(options);
                } else if (AdColony.getAppOptions() == null) {
                    AdColonyAppOptions options = new AdColonyAppOptions();
                    options.setUserID(userId);
                    AdColony.setAppOptions(options);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
