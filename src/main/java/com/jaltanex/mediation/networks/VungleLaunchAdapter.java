/*
 * Initializes the Vungle SDK with the first key and reports the result to the launch listeners. On
 * success it applies the user id and the GDPR and CCPA consent choices from the mediator config.
 * The launching flag blocks repeat calls while init is pending or after it succeeded; only onError
 * clears it, so a retry can call launch again. Auto-cached ads are passed to the matching
 * placement listener as ready.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleLaunchAdapter extends LaunchAdapter {

    private boolean launching;
    private int retryCount=0;

    public VungleLaunchAdapter() {
        super(true,1,14,true,
                "FULLSCREEN_BANNER","FULLSCREEN_VIDEO");
    }

    @Override
    public void launch(final Activity activity, final String[] keys) {
        // Because the flag stays set after success, later launch calls return here without doing
        // anything.
        if (launching) return;
        setAsLaunched();
        launching=true;
        // Only keys[0] is used as the app id, so an empty array throws here.
        Vungle.init(keys[0], AdMediator.getInstance().getContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                try {
                    // Exceptions while applying the user id or consent are printed, and success is
                    // still checked below.
                    setUserId(AdMediator.getInstance().getUserId());
                    if ( AdMediator.getInstance().getConfig().showPersonalizedAdForGDPR())
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    else
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    if ( AdMediator.getInstance().getConfig().showPersonalizedAdForCCPA())
                        Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
                    else
                        Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the SDK is not yet initialized when the callback runs, it is checked once
                // more after 1000 ms on the main thread, and failure is reported if it still isn't
                // ready.
                if (Vungle.isInitialized())
                    sendSuccessToLaunchListeners();
                else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Vungle.isInitialized())
                                sendSuccessToLaunchListeners();
                            else
                                sendFailToLaunchListeners();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onError(VungleException throwable) {
                throwable.getCause();
                launching=false;
                try {
                    // Error code 9 retries every time; other codes retry only while retryCount is
                    // 0. Example: a first error with code 3 retries and sets retryCount to 1, and
                    // a second one with code 3 reports failure.
                    if (throwable.getExceptionCode()==9
                        || retryCount <1) {
                        retryCount++;
                        launch(activity,keys);
                    }
                    else {
                        sendFailToLaunchListeners();
                    }
                }
                catch (ClassCastException e) {
                    sendFailToLaunchListeners();
                }
            }

            @Override
            public void onAutoCacheAdAvailable(String key) {
                // Only placement ids with a registered listener are notified, with status 0.
                if (placementListeners.containsKey(key)) {
                    placementListeners.get(key).onReady(AdNetwork.VU.getKey(),0);
                }
            }
        });
    }

    @Override
    public void setUserId(String userId) {
        try {
            // Null or empty ids are skipped; only the first incentivized field is set, and the
            // rest are left null.
            if (userId!=null && !userId.equals(""))
                Vungle.setIncentivizedFields(userId,null,null,null,null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getVersion() {
        return "6.5.2";
    }

}
