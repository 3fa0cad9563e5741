/*
 * Starts the MoPub SDK with key[0] and logging turned off. When initialization finishes, it
 * applies GDPR consent, then marks launch complete and notifies launch listeners 1.5 seconds later
 * on the main thread. The user ID is kept in a static field, readable through getUserId, and is
 * not passed to the SDK here.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.network.Networking;

public class MopubLaunchAdapter extends LaunchAdapter {

    /**
     * Static, so one value is shared by every instance. It starts empty until setUserId receives a
     * non-empty ID.
     */
    private static String userId = "";
    SdkConfiguration sdkConfiguration;

    //constructor
    public MopubLaunchAdapter(){
        super(true, 1, 19, true, "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO", "BANNER_NATIVE");
    }

    @Override
    public void launch(final Activity activity, String[] key) {

        setAsLaunched();

        setUserId(AdMediator.getInstance().getUserId());

        sdkConfiguration = new SdkConfiguration.Builder(key[0])
                .withLogLevel(MoPubLog.LogLevel.NONE)
                .build();

        // The networking request queue is created with the application context before the SDK is
        // initialized.
        Networking.getRequestQueue(AdMediator.getInstance().getContext());

        MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {

                final PersonalInfoManager mPersonalInformationManager = MoPub.getPersonalInformationManager();

                // Consent is applied only when MoPub returns a personal-info manager.
                if(mPersonalInformationManager != null) {
                    if (AdMediator.getInstance().getConfig().showPersonalizedAdForGDPR())
                        mPersonalInformationManager.grantConsent(); // personalized
                    else
                        mPersonalInformationManager.revokeConsent(); // non-personalized
                }

                // Completion is signalled 1500 ms after the initialization callback, not at the
                // moment it fires.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLaunchAdNetworkCompletedSuccessfully = true;
                        sendSuccessToLaunchListeners();
                    }
                }, 1500 );
            }
        });

    }

    @Override
    public void setUserId(String userId) {
        try {
            // A null or empty ID keeps the previously stored value.
            if (userId != null && !userId.equals(""))
                MopubLaunchAdapter.userId = userId;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getUserId(){
        return userId;
    }

    @Override
    public String getVersion() {
        return "5.16.0";
    }
}
