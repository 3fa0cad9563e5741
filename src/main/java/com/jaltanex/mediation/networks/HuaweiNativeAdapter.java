/*
 * Loads a Huawei native ad or a 300x250 banner for the current zone. The loaded object goes into
 * the inherited mAd field, and results are reported through onAdReady, onAdFail and onAdClick.
 * getNativeView builds a NativeView from the layout and view IDs in the binder and fills it from
 * the stored NativeAd. getBannerView returns the stored BannerView. Each destroy method casts mAd
 * to the type its own load method stored, so native and banner calls must not be mixed on one
 * adapter instance.
 */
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
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.VideoConfiguration;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.nativead.MediaView;
import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeAdConfiguration;
import com.huawei.hms.ads.nativead.NativeAdLoader;
import com.huawei.hms.ads.nativead.NativeView;

import java.lang.ref.WeakReference;

public class HuaweiNativeAdapter extends NativeAdapter {

    @Override
    protected boolean loadNative(final WeakReference<Activity> activity) {
        // The loader uses the application context from AdMediator, and the ad unit ID is the
        // zone's spaceId.
        NativeAdLoader.Builder builder = new NativeAdLoader.Builder(AdMediator.getInstance().getContext(),zoneResponseItem.spaceId);

        // Video creatives in the native ad start muted.
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
                .setStartMuted(true).build();

        NativeAdConfiguration adConfiguration = new NativeAdConfiguration.Builder()
                .setVideoConfiguration(videoConfiguration)
                .build();

        builder.setNativeAdOptions(adConfiguration);

        // A null ad in the loaded callback counts as a failure. SDK load errors arrive separately
        // through AdListener.onAdFailed.
        builder
        .setNativeAdLoadedListener(new NativeAd.NativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                if (nativeAd != null) {
                    mAd = nativeAd;
                    onAdReady();
                }else{
                    onAdFail();
                }
            }
        }).
        setAdListener(new com.huawei.hms.ads.AdListener() {

            @Override
            public void onAdClicked() {
                onAdClick();
            }

            @Override
            public void onAdFailed(int errorCode) {
                onAdFail();
            }
        }).build();

        // Loading is asynchronous, so returning true only means the request was sent. Fill or
        // failure is reported later through the listeners.
        builder.build().loadAd(new AdParam.Builder().build());

        return true;
    }

    @Override
    public boolean loadBanner(final WeakReference<Activity> activity) {
        // The banner is stored in mAd only when onAdLoaded fires, so getBannerView returns it only
        // after a successful load.
        final BannerView banner = new BannerView(AdMediator.getInstance().getContext());
        banner.setAdId(zoneResponseItem.spaceId);
        banner.setBannerAdSize(BannerAdSize.BANNER_SIZE_300_250);
        banner.setAdListener(new com.huawei.hms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                mAd = banner;
                onAdReady();
            }

            @Override
            public void onAdFailed(int errorCode) {
                onAdFail();
            }

            @Override
            public void onAdClicked() {
                onAdClick();
            }

            // Open, close and leave events are not forwarded to the mediator.
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeave() {
            }
        });
        banner.loadAd(new AdParam.Builder().build());
        return true;

    }

    @Override
    protected View getNativeView(LayoutInflater layoutInflater, final AdMediatorViewBinder viewBinder, final WeakReference<Activity> activity, ViewGroup adContainer) {

        NativeView adView = new NativeView(AdMediator.getInstance().getContext());
        // The layout is inflated with adView as parent so it gets the right layout params, but it
        // is not attached (attachToRoot is false). It is added on the next line instead.
        View view = layoutInflater.inflate(viewBinder.layoutId, adView, false);
        adView.addView(view);


        // Precondition: mAd must hold the NativeAd stored by loadNative, or this cast throws
        // ClassCastException.
        com.huawei.hms.ads.nativead.NativeAd nativeAd = (com.huawei.hms.ads.nativead.NativeAd) mAd;

        // The source label is registered with NativeView only when the ad supplies a source. A
        // missing label view is tolerated.
        if(nativeAd.getAdSource() != null) {
            TextView textLabel = view.findViewById(viewBinder.textId);
            adView.setAdSourceView(textLabel);
            if(textLabel != null)
               textLabel.setText(nativeAd.getAdSource());
        }

        //add title
        adView.setTitleView(view.findViewById(viewBinder.titleId));
        // When the ad has a title, the layout must contain a TextView at titleId, or this cast or
        // call fails.
        if(nativeAd.getTitle() != null)
            ((TextView) adView.getTitleView()).setText(nativeAd.getTitle());

        //add calltoaction
        TextView callToActionButton = view.findViewById(viewBinder.callToActionId);
        // When the ad has call-to-action text, the layout must contain callToActionId. Unlike the
        // icon, this view is not null-checked.
        if(nativeAd.getCallToAction() != null)
            callToActionButton.setText(nativeAd.getCallToAction());

        ImageView appIcon = view.findViewById(viewBinder.iconImageId);
        // The icon view is optional. When the ad has no icon, the view gets the system dark gray
        // background as a placeholder.
        if (appIcon != null) {
            if (nativeAd.getIcon() != null)
                appIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            else
                appIcon.setBackgroundColor(view.getResources().getColor(android.R.color.darker_gray));
        }


        //add mainImage and mediaView
        if(zoneResponseItem.zoneType.equals("BANNER")) {
            View mainImageContainer = view.findViewById(viewBinder.mainImageId);

            MediaView mediaView = new MediaView(mainImageContainer.getContext());

            ((ViewGroup) mainImageContainer.getParent()).addView(mediaView,
                                    ((ViewGroup) mainImageContainer.getParent()).indexOfChild(mainImageContainer),
                                    mainImageContainer.getLayoutParams());

            ((ViewGroup) mainImageContainer.getParent()).removeView(mainImageContainer);

            // The MediaView gets the placeholder's ID, so later lookups by mainImageId still find
            // the media slot.
            mediaView.setId(viewBinder.mainImageId);

            adView.setMediaView(mediaView);

            if(nativeAd.getMediaContent() != null)
                adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        }

        adView.setNativeAd(nativeAd); // call last

        return adView;
    }

    @Override
    protected View getBannerView(final WeakReference<Activity> activity) {
        // Returns the BannerView that loadBanner stored. Before a successful load, this is
        // whatever mAd holds.
        return (View) mAd;
    }

    @Override
    protected void destroyNative() {
        // Assumes mAd came from loadNative. A stored BannerView would fail this cast.
        if(mAd != null)
            ((com.huawei.hms.ads.nativead.NativeAd) mAd).destroy();
    }

    @Override
    protected void destroyBanner() {
        if(mAd != null)
            ((BannerView) mAd).destroy();
    }

}
