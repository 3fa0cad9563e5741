/*
 * Runs on behalf of an AdMediatorView once a native adapter is ready. It shows the ad as a banner
 * view or as a native ad, and can then start loading a fresh view for the same zone.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.listener.ClickListener;
import com.jaltanex.mediation.networks.AdmobNativeAdapter;

class AdDisplayTask implements Runnable {
    final AdMediatorView view;
    final NativeAdapter entry;

    AdDisplayTask(AdMediatorView adMediatorView, NativeAdapter nativeAdapter) {
        this.view = adMediatorView;
        this.entry = nativeAdapter;
    }

    @Override
    public void run() {
        NativeAdapter nativeAdapter = this.entry;
        // A null adapter or an adapter with no response item makes the task do nothing at all, not
        // even preloading.
        if (nativeAdapter != null && nativeAdapter.zoneResponseItem != null) {
            // Reads view.clickListener at click time, so a listener set on the view after this
            // runs is still reached.
            this.entry.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(String str) {
                    if (AdDisplayTask.this.view.clickListener != null) {
                        AdDisplayTask.this.view.clickListener.onClick(str);
                    }
                }
            });
            // Only type "BANNER" takes the banner path; every other type, including null-safe
            // mismatches, is shown as native.
            if (this.entry.zoneResponseItem.type.equals("BANNER")) {
                AdMediatorView.setBannerAdapter(this.view, this.entry);
                // Resumes the current adapter only when the platform ads class is loadable and the
                // adapter is an AdmobNativeAdapter.
                if (AdUtils.isClassAvailable("com.google.android.gms.ads.MobileAds") && (this.view.currentAdapter instanceof AdmobNativeAdapter)) {
                    this.view.currentAdapter.resume();
                }
                AdMediatorView adMediatorView = this.view;
                // Uses view.currentAdapter, which setBannerAdapter has just set from this entry,
                // to build the ad view from the view's stored context, container and params.
                AdMediatorView.showAdView(adMediatorView, adMediatorView.currentAdapter.getAdView(this.view.adViewContext, this.view.adViewContainer, this.view.adViewParams, null), this.entry.zoneResponseItem, false, 0);
            } else {
                AdMediatorView targetView = this.view;
                AdMediatorView.showNativeAd(targetView, this.entry.zoneResponseItem, this.entry);
            }
            // The preloaded view is built with the AdMediator activity, the same zone id and
            // binder, and the literal arguments 0 and null; it requests the zone cache before
            // loading.
            if (this.view.preloadNext) {
                ViewPreloader preloader = ViewPreloader.getInstance();
                String str = this.view.zoneId;
                AdMediatorViewBinder adMediatorViewBinder = this.view.viewBinder;
                preloader.getClass();
                AdMediatorView preloadView = new AdMediatorView(AdMediator.getInstance().getActivity(), str, 0, null, adMediatorViewBinder);
                preloadView.startRequestForZoneCache();
                preloadView.load();
            }
        }
    }
}
