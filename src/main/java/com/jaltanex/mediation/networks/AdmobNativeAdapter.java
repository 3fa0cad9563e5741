package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdMediatorViewBinder;
import com.jaltanex.mediation.adapter.NativeAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.lang.ref.WeakReference;

/**
 * AdMob (and AdX) native adapter: loads a UnifiedNativeAd for the item's spaceId (the ad unit id)
 * and binds it into the app's binder layout inside a UnifiedNativeAdView. mAd holds the loaded ad.
 */
public class AdmobNativeAdapter extends NativeAdapter {

    @Override
    protected boolean requestAd(WeakReference<Activity> activity) {
        AdLoader adLoader = new AdLoader.Builder(AdMediator.getInstance().getContext(), zoneResponseItem.spaceId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        mAd = unifiedNativeAd;
                        onAdReady();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        onAdFail();
                    }

                    @Override
                    public void onAdClicked() {
                        onAdClick();
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
        return true;
    }

    @Override
    protected View createAdView(LayoutInflater inflater, AdMediatorViewBinder binder, WeakReference<Activity> activity, ViewGroup parent) {
        UnifiedNativeAd nativeAd = (UnifiedNativeAd) mAd;
        UnifiedNativeAdView adView = new UnifiedNativeAdView(inflater.getContext());
        View view = inflater.inflate(binder.layoutId, adView, false);
        adView.addView(view);

        TextView title = view.findViewById(binder.titleId);
        if (title != null && nativeAd.getHeadline() != null) {
            title.setText(nativeAd.getHeadline());
        }
        adView.setHeadlineView(title);

        TextView callToAction = view.findViewById(binder.callToActionId);
        if (callToAction != null && nativeAd.getCallToAction() != null) {
            callToAction.setText(nativeAd.getCallToAction());
        }
        adView.setCallToActionView(callToAction);

        View icon = view.findViewById(binder.iconImageId);
        if (icon instanceof ImageView && nativeAd.getIcon() != null) {
            ((ImageView) icon).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        adView.setIconView(icon);

        adView.setNativeAd(nativeAd);
        return adView;
    }

    @Override
    protected void releaseAd() {
        if (mAd != null) {
            ((UnifiedNativeAd) mAd).destroy();
            mAd = null;
        }
    }
}
