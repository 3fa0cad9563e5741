/*
 * Requests interstitial ads and caches the loaded ones per tag in a lazily created singleton.
 * configure stores the activity that later ad objects are built with, so it has to be called
 * before requestInterstitialAd. Requests are made only when the backend's ad network map contains
 * ML. The ad listener adds a loaded ad to the shared map and removes the tag when loading fails.
 * getInterstitialAd hands back only an ad that reports itself loaded, and can remove it so it is
 * used once.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.HashMap;
import java.util.Map;

public class GoogleAdsHelper {

    public enum GoogleAdTag {
        POSTSUBMISSION_INTERSTITIAL("/YOUR_NETWORK_CODE/YOUR_AD_UNIT");

        private String adTag;

        private GoogleAdTag(String adTag){
            this.adTag = adTag;
        }

        /**
         * Non-production builds always use this fixed ad unit path instead of the configured one.
         */
        public String getTag() {
            return KaaveFaliApplication.IS_PRODUCTION ? adTag : "/6499/example/banner";
        }

    }






    private static String TAG                               = GoogleAdsHelper.class.getSimpleName();

    private static GoogleAdsHelper instance                 = null;
    private Activity mActivity                              = null;

    /**
     * Static, but created by the private constructor, which getInstance calls only while instance
     * is null.
     */
    private static Map<GoogleAdTag, PublisherInterstitialAd> interstitialAds = null;


    private GoogleAdsHelper()
    {
        interstitialAds = new HashMap<GoogleAdTag,PublisherInterstitialAd>();
    }

    public static GoogleAdsHelper getInstance()
    {
        if (instance == null)
            instance = new GoogleAdsHelper();

        return instance;
    }


    public void configure(Activity activity)
    {
        Log.d(TAG, "GoogleAds is being configured ...");
        mActivity = activity;
    }

    /**
     * Reads the current ad network map on each call, so backend changes take effect on the next
     * request.
     */
    public boolean isEnabled(){
        KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        return app.getAdNetworks().keySet().contains(KaaveFaliAPIClient.AdNetwork.ML);
    }


    public void requestInterstitialAd(final GoogleAdTag adTag)
    {
        if(!isEnabled()){
            Log.d(TAG, "Google ads are disabled by the backend");
            return;
        }


        Log.d(TAG, "GoogleAds requesting interstitial ad for tag "+adTag);

        // Built with the activity from configure; each request creates a new ad object.
        final PublisherInterstitialAd ad = new PublisherInterstitialAd(mActivity);
        ad.setAdUnitId(adTag.getTag());


        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "GoogleAds interstitial ad filled for tag "+String.valueOf(adTag));
                // A later successful load for the same tag replaces the earlier ad in the map.
                interstitialAds.put(adTag, ad);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d(TAG, "GoogleAds interstitial ad NOT filled for tag "+String.valueOf(adTag));
                // A failed load drops any earlier cached ad for this tag too.
                interstitialAds.remove(adTag);
            }
        });

        try {
            // Request for Ads
            PublisherAdRequest adRequest  = new PublisherAdRequest.Builder().build();

            ad.loadAd(adRequest);
        }catch (Exception ex){
            if (!KaaveFaliApplication.IS_PRODUCTION) Log.e(GoogleAdsHelper.class.getName(), ex.getMessage(), ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns null when there is no entry or the ad is not loaded. When clear is true, the tag is
     * removed only if a loaded ad is returned.
     */
    public PublisherInterstitialAd getInterstitialAd(GoogleAdTag tag, boolean clear)
    {
        // Get Ad from the in-memory map
        PublisherInterstitialAd ret = interstitialAds.get(tag);

        // If Ad is not loaded or invalid
        if(ret == null || !ret.isLoaded() )
            ret = null;
        else if(clear)
            interstitialAds.remove(tag);
        // Return Result
        return ret;

    }


}
