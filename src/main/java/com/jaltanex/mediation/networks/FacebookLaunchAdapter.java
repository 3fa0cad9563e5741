/*
 * Starts the Audience Network SDK for the mediator. launch reads two bid ids from the mediator
 * config and flags a bidding error if they are missing or too short. It then applies CCPA limited
 * data use, tags the mediation service, stores the user id and initializes the SDK. The user id
 * lives in a static field shared by every instance.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

public class FacebookLaunchAdapter extends LaunchAdapter {

    /**
     * Static and starting empty, so getUserId returns the last non-empty id that any instance set.
     */
    private static String userId = "";

    public String platformId;
    public String applicationId;
    public boolean useCustomRenderer;

    public FacebookLaunchAdapter() {
        super(true, 0, 15, true, "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO", "BANNER_NATIVE");
    }

    public static String getUserId() {
        return FacebookLaunchAdapter.userId;
    }

    @Override
    public void launch(Activity activity, String[] params) {
        this.setAsLaunched();
        String[] bidConfig = AdMediator.getInstance().getConfig().getBidConfig(AdNetwork.FB.getKey());
        if(bidConfig==null){
            this.hasBiddingError = true;
        }else {
            platformId = bidConfig[0];
            applicationId = bidConfig[1];
            // Ids under three characters count as invalid, e.g. "ab" sets the flag, yet launch
            // still initializes the SDK.
            if ((platformId == null) || (applicationId == null) || (platformId.length() < 3) || (applicationId.length() < 3)) {
                this.hasBiddingError = true;
            }
        }
        // Limited data use when personalized ads are not allowed under CCPA
        if (!AdMediator.getInstance().getConfig().showPersonalizedAdForCCPA())
            AdSettings.setDataProcessingOptions(new String[]{"LDU"});
        AdSettings.setMediationService("Arms:"+AdMediator.getInstance().getVersion());
        setUserId(AdMediator.getInstance().getUserId());
        AudienceNetworkAds.initialize(AdMediator.getInstance().getContext());
        try {
            // Only the exact string "1" turns on the custom renderer. With no params the field
            // keeps its current value.
            if (params != null && params.length > 0)
                useCustomRenderer = params[0] != null && params[0].equals("1");
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            // Null or empty ids are skipped so they never overwrite an earlier id.
            if (userId != null && !userId.equals(""))
                FacebookLaunchAdapter.userId = userId;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getVersion() {
        return "6.3.0";
    }
}
