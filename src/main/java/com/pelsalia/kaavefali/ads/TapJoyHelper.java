/*
 * Connects the Tapjoy SDK once per process and tags the user for it through a lazily created
 * singleton. connect sends data-sharing consent and the installation id before connecting. The
 * other methods send a mapped level, a cohort label or an action event.
 */
package com.pelsalia.kaavefali.ads;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapJoyHelper {

    private static TapJoyHelper instance;
    private static final String TAG = LogUtils.makeLogTag("TapJoyHelper");

    private TapJoyHelper() {
    }

    /**
     * Does nothing if already connected. Consent is "0" when the profile opts out of data sharing
     * and "1" otherwise, and it is set before connect. The user id is set before connecting and
     * again on success.
     */
    public void connect() {
        if (!Tapjoy.isConnected()) {
            Hashtable<String, Object> connectFlags = new Hashtable<>();
            final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            if (app.getUserProfile().getDataSharingOptOut()) {
                Tapjoy.setUserConsent("0");
            } else {
                Tapjoy.setUserConsent("1");
            }
            Tapjoy.setUserID(app.getInstallationId());
            Tapjoy.connect(KaaveFaliApplication.getAppContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags,
                    new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            Tapjoy.setUserID(app.getInstallationId());
                        }

                        @Override
                        public void onConnectFailure() {
                        }
                    });

            Tapjoy.setDebugEnabled(false);
        }
    }

    /**
     * Examples: 45 gives 4+1=5, 99 gives 10, 100 gives 1+10=11, and 250 gives 2+10=12. Levels
     * below 100 fall on 1 to 10, with any negative above -10 mapping to 1.
     */
    public void setUserLevel(int level) {
        int fixedLevel = level;

        // Levels below 100 map to 1..10, higher ones to 11 and up
        int mappedLevel;
        if (fixedLevel < 100) {
            mappedLevel = (int) (fixedLevel / 10.0);
            mappedLevel++;
        } else {
            mappedLevel = (int) (fixedLevel / 100.0);
            mappedLevel += 10;
        }

        Tapjoy.setUserLevel(mappedLevel);
    }

    /**
     * All four cohort setters write slot 1, so the most recent call replaces the earlier label.
     */
    public void setUserAsAutoRequester() {
        Tapjoy.setUserCohortVariable(1, "AutoRequester");
    }

    public void setUserAsCustomRequester() {
        Tapjoy.setUserCohortVariable(1, "CustomRequester");
    }

    public void setUserAsGoldMember() {
        Tapjoy.setUserCohortVariable(1, "GoldMember");
    }

    public void setUserAsPlatinumMember() {
        Tapjoy.setUserCohortVariable(1, "PlatinumMember");
    }

    public void notifyEngagement() {
        Tapjoy.actionComplete("YOUR_TAPJOY_ACTION_ID");
    }

    public static TapJoyHelper getInstance() {
        if (instance == null) {
            instance = new TapJoyHelper();
        }
        return instance;
    }
}
