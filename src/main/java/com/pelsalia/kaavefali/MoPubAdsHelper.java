/*
 * Builds and loads MoPub ads for three app placements, picking production or test ad unit ids by
 * an application flag. Rectangles load into a MoPubView already in a layout, while native ads go
 * through MoPubNative with a static renderer bound to a dedicated layout. Both attach keywords
 * built from the user profile's birth date and gender, and one lazily created instance is shared.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.view.View;

import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class MoPubAdsHelper {

    public enum MoPubPlacement {
        SUBMISSIONS_NATIVE,
        POST_SUBMIT_RECT,
        POST_SUBMIT_NATIVE
    }

    private static String TAG = MoPubAdsHelper.class.getSimpleName();
    private static MoPubAdsHelper instance = null;

    public static MoPubAdsHelper getInstance() {
        if (instance == null) {
            instance = new MoPubAdsHelper();
        }
        return instance;
    }

    private MoPubAdsHelper() {
    }

    /**
     * KaaveFaliApplication.IS_PRODUCTION chooses between each placement's production and test unit
     * id.
     */
    public String getPlacementId(MoPubPlacement placement) {
        String placementId = "";
        switch (placement) {
            case SUBMISSIONS_NATIVE:
                placementId = KaaveFaliApplication.IS_PRODUCTION ? "YOUR_MOPUB_SUBMISSIONS_NATIVE_PROD_AD_UNIT_ID" : "YOUR_MOPUB_SUBMISSIONS_NATIVE_TEST_AD_UNIT_ID";
                break;
            case POST_SUBMIT_RECT:
                placementId = KaaveFaliApplication.IS_PRODUCTION ? "YOUR_MOPUB_POST_SUBMIT_RECT_PROD_AD_UNIT_ID" : "YOUR_MOPUB_POST_SUBMIT_RECT_TEST_AD_UNIT_ID";
                break;
            case POST_SUBMIT_NATIVE:
                placementId = KaaveFaliApplication.IS_PRODUCTION ? "YOUR_MOPUB_POST_SUBMIT_NATIVE_PROD_AD_UNIT_ID" : "YOUR_MOPUB_POST_SUBMIT_NATIVE_TEST_AD_UNIT_ID";
                break;
        }
        return placementId;
    }

    /**
     * True when AdNetwork.MO is a key of the application's ad network map; the map's values are
     * not consulted.
     */
    public boolean isEnabled() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Set<KaaveFaliAPIClient.AdNetwork> enabledAdsNetworks = application.getAdNetworks().keySet();
        return (enabledAdsNetworks.contains(KaaveFaliAPIClient.AdNetwork.MO));
    }

    /**
     * The root view must hold a MoPubView with id moPubView, else the cast or the later calls
     * fail; unit id, listener and keywords are set before loadAd so the request carries them.
     */
    public MoPubView fetchRectangleAd(View rootView, MoPubPlacement placement, MoPubView.BannerAdListener bannerAdListener) {
        MoPubView moPubView = (MoPubView) rootView.findViewById(R.id.moPubView);
        moPubView.setAdUnitId(getPlacementId(placement));
        moPubView.setBannerAdListener(bannerAdListener);
        moPubView.setKeywords(getInstance().getKeywords());
        moPubView.loadAd();
        return moPubView;
    }

    /**
     * The renderer is registered before makeRequest so a returned ad can be drawn into
     * view_ad_mopub_native; results reach only the passed listener.
     */
    public void fetchNativeAd(Activity activity, MoPubPlacement placement, MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener) {
        MoPubNative moPubNativeCustomAdRenderer = new MoPubNative(activity, getPlacementId(placement), moPubNativeNetworkListener);
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.view_ad_mopub_native)
                .mainImageId(R.id.adMedia)
                .iconImageId(R.id.adIcon)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .titleId(R.id.adTitle)
                .textId(R.id.adSubtitle)
                .callToActionId(R.id.adAction)
                .build();
        MoPubStaticNativeAdRenderer moPubStaticNativeRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubNativeCustomAdRenderer.registerAdRenderer(moPubStaticNativeRenderer);

        RequestParameters requestParameters = getRequestParameters(placement);
        moPubNativeCustomAdRenderer.makeRequest(requestParameters);
    }

    /**
     * For a 30-year-old whose gender string starts with "F" this yields "m_age:30,m_gender:f". Age
     * is written only when a birth date exists and the age is positive, and the comma before
     * gender only when age was written.
     */
    public String getKeywords() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String keywords = "";
        if (application.getUserProfile().getBirthDate() != null) {
            if (keywords.length() > 0) {
                keywords += ",";
            }
            Integer age = getAge(application.getUserProfile().getBirthDate());
            if (age != null && age > 0) {
                keywords += "m_age:" + age;
            }
        }
        if (application.getUserProfile().getGender() != null) {
            if (keywords.length() > 0) {
                keywords += ",";
            }
            // Only the first character of the gender's string form is sent, in lower case.
            keywords += "m_gender:" + application.getUserProfile().getGender().toString().substring(0, 1).toLowerCase();
        }
        return keywords;
    }

    /**
     * SUBMISSIONS_NATIVE asks for title, call to action and main image; POST_SUBMIT_NATIVE adds
     * text and icon; other placements leave the asset set null.
     */
    public RequestParameters getRequestParameters(MoPubPlacement placement) {
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = null;
        if (placement == MoPubPlacement.SUBMISSIONS_NATIVE) {
            desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE);
        } else if (placement == MoPubPlacement.POST_SUBMIT_NATIVE) {
            desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
        }
        return new RequestParameters.Builder().keywords(getKeywords()).desiredAssets(desiredAssets).build();
    }

    // Returns null for birth dates in the future
    private Integer getAge(Date dateOfBirth) {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        Integer age;

        birthDate.setTime(dateOfBirth);
        if (birthDate.after(today)) {
            return null;
        }
        age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // One year is taken off when the birth day of year exceeds today's by more than three or
        // the birth month is later; born in August 1990 and checked in June 2024 gives 34, then
        // 33.
        if ((birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) || (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH))) {
            age--;
        } else if ((birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (birthDate.get(Calendar.DATE) > today.get(Calendar.DATE))) {
            age--;
        }
        return age;
    }

}
