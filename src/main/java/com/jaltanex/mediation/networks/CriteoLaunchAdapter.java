/*
 * Starts the Criteo SDK from a publisher id and a list of ad units parsed from the launch values,
 * then reports success to launch listeners after a delay. The delay comes from the network's bid
 * config, and is capped just under the global bid timeout. Success is posted on the main looper by
 * a timer once init returns. Unknown unit types or an init exception set hasLaunchError, and an
 * init exception also stops the success timer from being scheduled.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.criteo.publisher.Criteo;
import com.criteo.publisher.CriteoInitException;
import com.criteo.publisher.model.AdSize;
import com.criteo.publisher.model.AdUnit;
import com.criteo.publisher.model.BannerAdUnit;
import com.criteo.publisher.model.InterstitialAdUnit;
import com.criteo.publisher.model.NativeAdUnit;

import java.util.ArrayList;
import java.util.List;

public class CriteoLaunchAdapter extends LaunchAdapter {

    public CriteoLaunchAdapter() {
        super(true, 2, 21, true, "FULLSCREEN_BANNER", "BANNER_NATIVE");
    }

    @Override
    public String getVersion() {
        return Criteo.getVersion();
    }

    /**
     * Passed to postDelayed, so it is in milliseconds: the default is 1800 ms, bid config can
     * replace it, and the bid timeout can cap it.
     */
    int launchDelay = 30* 60 ;
    BannerAdUnit bannerAdUnit;

    @Override
    public void launch(Activity activity, String[] values) {
        setAsLaunched();

        String[] config = AdMediator.getInstance().getConfig().getBidConfig(AdNetwork.CR.getKey());
        if (config != null) {
            try {
                // A null first entry resets the delay to 1800 ms; an unparsable entry is caught
                // and leaves the current value unchanged.
                this.launchDelay = config[0] != null ? Integer.parseInt(config[0]) : 30 * 60;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // values[0] is the publisher id, the remaining entries are ad units in the form TYPE:id
        String criteoPublisherId = values[0];

        List<AdUnit> adUnits = new ArrayList<>();

        for (int i = 1; i < values.length; i++) {

            // "B:id" adds one 300x250 banner using only the first id, while "I:a:b" or "N:a:b" add
            // one unit per id after the type letter.
            String adFields[] = values[i].split(":");

            if (adFields[0].equals("B")) {

                // Each "B" entry overwrites this field, so it holds only the last banner unit.
                bannerAdUnit = new BannerAdUnit(adFields[1], new AdSize(300, 250));
                adUnits.add(bannerAdUnit);

            } else if (adFields[0].equals("I")) {

                for (int f = 1; f < adFields.length; f++) {
                    adUnits.add(new InterstitialAdUnit(adFields[f]));
                }

            } else if (adFields[0].equals("N")) {

                for (int f = 1; f < adFields.length; f++) {
                    adUnits.add(new NativeAdUnit(adFields[f]));
                }

            } else {
                // An unknown type flags an error but does not stop parsing, and the SDK is still
                // initialised with the remaining units.
                hasLaunchError = true;
            }

        }

        try {

            Application application;

            if (AdMediator.getInstance().getApplication() != null) {
                application = AdMediator.getInstance().getApplication();
            } else {
                application = AdMediator.getInstance().getActivity().getApplication();
            }

            new Criteo.Builder(application, criteoPublisherId)
                    .usPrivacyOptOut(!AdMediator.getInstance().getConfig().showPersonalizedAdForCCPA())
                    .adUnits(adUnits)
                    .init();

            int bidTimeout = AdMediator.getInstance().getConfig().getBidTimeout();

            // Example: delay 5000 with timeout 3000 gives 2900, and a delay equal to the timeout
            // is kept unchanged.
            if (launchDelay > bidTimeout) {
                launchDelay = bidTimeout - 100;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // Success is signalled by this timer alone, not by any SDK callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLaunchAdNetworkCompletedSuccessfully = true;
                    sendSuccessToLaunchListeners();
                }
            }, launchDelay);

        } catch (CriteoInitException criteoInitException) {
            criteoInitException.printStackTrace();
            // No success runnable is posted on this path.
            hasLaunchError = true;
        }


    }
}
