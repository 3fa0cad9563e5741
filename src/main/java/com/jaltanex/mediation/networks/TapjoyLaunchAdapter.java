/*
 * Starts the Tapjoy SDK as the launch step for its network, then applies the mediator's privacy
 * settings and forwards activity start and stop. Connection runs only when Tapjoy is not yet
 * connected. Its success callback marks the launch complete, sets the user id and notifies launch
 * listeners, while failure clears the launched state and notifies failure.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;

public class TapjoyLaunchAdapter extends LaunchAdapter {

    public TapjoyLaunchAdapter() {
        super(true, 1, 9, true, "FULLSCREEN_OFFERWALL", "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO");
    }

    @Override
    public void launch(Activity activity, String[] p) {
        // The adapter is marked launched before the asynchronous connect finishes.
        setAsLaunched();
        // When Tapjoy is already connected no callback runs here, so the completion flag and
        // listeners are not touched by this call.
        if (!Tapjoy.isConnected()) {
            // The first launch parameter is passed as the connect key, so p must contain at least
            // one element.
            Tapjoy.connect(AdMediator.getInstance().getContext(),
                    p[0],
                    null, new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            isLaunchAdNetworkCompletedSuccessfully = true;
                            setUserId(AdMediator.getInstance().getUserId());
                            sendSuccessToLaunchListeners();

                        }

                        @Override
                        public void onConnectFailure() {
                            isLaunchFailed = true;
                            // Undoes the launched mark set at the start of launch.
                            isLaunched = false;
                            sendFailToLaunchListeners();

                        }
                    });
        }

        // Privacy settings are applied right after the connect call, before its result arrives.
        Tapjoy.setDebugEnabled(false);
        final TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
        try {
            if (AdMediator.getInstance().getConfig().isGDPRRequired()) {
                // Consent is "1" when personalized ads are allowed under GDPR and "0" otherwise;
                // nothing is set when GDPR is not required.
                if (AdMediator.getInstance().getConfig().showPersonalizedAdForGDPR())
                    privacyPolicy.setUserConsent("1");
                else privacyPolicy.setUserConsent("0");
            }
            if (AdMediator.getInstance().isUserChild()) {
                privacyPolicy.setBelowConsentAge(true);
            }
            if (AdMediator.getInstance().getConfig().isCCPARequired()) {
                privacyPolicy.setUSPrivacy(AdMediator.getInstance().getConfig().getCCPAIABPrivacyString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getVersion() {
        return Tapjoy.getVersion();
    }


    @Override
    public void setUserId(String id) {
        try {
            // Null or empty ids are skipped; exceptions from Tapjoy are printed and ignored.
            if (id != null && !id.equals("")) {
                Tapjoy.setUserID(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Activity activity) {
        // Lifecycle events are forwarded only for activities that ignoreInLifeCycle does not
        // exclude.
        if (!ignoreInLifeCycle(activity)) {
            Tapjoy.onActivityStart(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (!ignoreInLifeCycle(activity)) {
            Tapjoy.onActivityStop(activity);
        }
    }

}
