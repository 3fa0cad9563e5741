/*
 * Loads Facebook native ads by placement id and caches the loaded ones in a singleton map,
 * announcing each result with a local broadcast. fetchAds only logs unless the app's ad-network
 * map contains FB; otherwise it starts one NativeAd load per placement id. The listener either
 * stores a wrapper under the placement id or removes the cached entry on error, then broadcasts
 * "FACEBOOK_AD_RETRIEVAL_COMPLETED" with success and placementId extras. Receivers can then call
 * getActiveAd, which returns only unexpired ads.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FacebookAdsHelper {
    private static FacebookAdsHelper instance;
    private static String TAG = FacebookAdsHelper.class.getSimpleName();

    /**
     * Keyed by placement id, and a new load for the same id replaces the old wrapper. Expired
     * entries stay in the map until they are replaced or removed on error; getActiveAd filters
     * them out.
     */
    private Map<String, NativeAdWrapper> activeAds;

    public class NativeAdWrapper {
        NativeAd ad;
        Long received;
        Long expires;

        /**
         * The expiry is set ten minutes after receipt: 10 * 60 * 1000 = 600000 ms added to the
         * receive time.
         */
        public NativeAdWrapper(NativeAd ad) {
            this.ad = ad;
            received = System.currentTimeMillis();
            expires = received + (10 * 60 * 1000);
        }

        /**
         * An ad counts as expired only once the current time is strictly past the expiry, so at
         * exactly 600000 ms it is still valid.
         */
        public Boolean isExpired() {
            return expires < System.currentTimeMillis();
        }

        public NativeAd getAd() {
            return ad;
        }
    }

    private FacebookAdsHelper() {
        activeAds =  new HashMap<>();
    }

    public static FacebookAdsHelper getInstance() {
        if (instance == null) {
            instance = new FacebookAdsHelper();
        }
        return instance;
    }

    public boolean isEnabled()  {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        return app.getAdNetworks().keySet().contains(KaaveFaliAPIClient.AdNetwork.FB);
    }

    /**
     * Returns null both when the placement was never loaded and when its cached ad has expired, so
     * callers need only a null check.
     */
    public  NativeAdWrapper getActiveAd(String placementId) {
        NativeAdWrapper ad = activeAds.get(placementId);
        if(ad == null || ad.isExpired()) {
            ad = null;
        }
        return ad;
    }

    /**
     * Wraps the single placement id in a one-element list, filled by an initializer block, and
     * hands it to fetchAds.
     */
    public void fetchAd(final Context ctx, final String placementId)  {
        List<String> placementIds = new LinkedList<String>() {
            {
                add(placementId);
            }
        };
        fetchAds(ctx, placementIds);
    }


    public void fetchAds(final Context ctx, List<String> placementIds)  {
        if(!isEnabled())  {
            Log.d(TAG, "Facebook ads are disabled by the backend");
        } else  {
            for (final String placementId : placementIds) {
                final NativeAd nativeAd = new NativeAd(ctx, placementId);

                // Set a listener to get notified on changes or when the user interact with the ad.
                 nativeAd.setAdListener( new AdListener() {
                     @Override
                     public void onError(Ad ad, AdError error) {
                         // Ad error callback
                         Log.d(TAG, "Facebook ad could not be loaded: " + error.getErrorMessage());
                         // Removing the entry on error means an older ad for this placement is no
                         // longer served once a new load fails.
                         activeAds.remove(placementId);
                         Intent intent = new Intent("FACEBOOK_AD_RETRIEVAL_COMPLETED");
                         intent.putExtra("success", false);
                         intent.putExtra("placementId", placementId);
                         LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                     }

                     @Override
                     public void onAdLoaded(Ad ad) {
                         // Ad loaded callback
                         if (ad == nativeAd) {
                             Log.d(TAG, "Facebook ad loaded: " + nativeAd.getAdTitle());
                             activeAds.put(placementId, new NativeAdWrapper(nativeAd));
                             Intent intent = new Intent("FACEBOOK_AD_RETRIEVAL_COMPLETED");
                             intent.putExtra("success", true);
                             intent.putExtra("placementId", placementId);
                             LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                         }
                     }

                     @Override
                     public void onAdClicked(Ad ad) {
                         // Ad clicked callback
                     }

                 });

                // Request an ad
                nativeAd.loadAd();
            }
        }
    }
}
