/*
 * Starts the Google Mobile Ads SDK: launch writes the CCPA restricted-processing preference,
 * stores the mediator's user id in a static field readable through getUserId, then initializes
 * MobileAds.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.google.android.gms.ads.MobileAds;

public class AdmobLaunchAdapter extends LaunchAdapter {
    public AdmobLaunchAdapter() {
        super(true, 0, 0, true, "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO", "BANNER_NATIVE");
    }

    /**
     * Shared by every instance; stays empty until a non-empty id arrives, and afterwards is only
     * replaced, never cleared.
     */
    private static String userId = "";

    public static String getUserId() {
        return userId;
    }

    @Override
    public String getVersion() {
        return "19.7.0";
    }

    @Override
    public void launch(Activity activity, String[] appIdAndPlacements) {
        setAsLaunched();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AdMediator.getInstance().getActivity());

        SharedPreferences.Editor editor = settings.edit();

        // Without CCPA personalization consent gad_rdp is stored as 1; otherwise the key is
        // removed so an earlier opt-out does not linger.
        if (!AdMediator.getInstance().getConfig().showPersonalizedAdForCCPA()) {
            editor.putInt("gad_rdp", 1);
        } else {
            editor.remove("gad_rdp");
        }

        editor.apply();

        setUserId(AdMediator.getInstance().getUserId());
        // Element 0, when present, is passed as the app id; null or empty input uses the
        // context-only initialize.
        if (appIdAndPlacements != null && appIdAndPlacements.length > 0) {
            MobileAds.initialize(AdMediator.getInstance().getContext(), appIdAndPlacements[0]);
        } else {
            MobileAds.initialize(AdMediator.getInstance().getContext());
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            if (userId != null && !userId.equals("")) {
                AdmobLaunchAdapter.userId = userId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
