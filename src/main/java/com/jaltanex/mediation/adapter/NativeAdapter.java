package com.jaltanex.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltanex.mediation.AdMediatorViewBinder;
import com.jaltanex.mediation.listener.ClickListener;
import com.jaltanex.mediation.listener.LoadStateListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

import java.lang.ref.WeakReference;

/**
 * Native or banner adapter (banner when the item's type is "BANNER"). The networks name their
 * hooks differently, so each hook's default passes on to the next name: requestAd, loadNative,
 * loadNativeAd for a native load; createAdView, getNativeView, createAdView2 for its view;
 * getBannerView, getAdView2 for a banner's view; releaseAd, destroyNative,
 * releaseNativeResources for the release. The listener hears onReady(adapter) when the ad is
 * loaded and onStart() when the load failed.
 */
public abstract class NativeAdapter extends AdInstanceBase {

    protected Object mAd;
    public AdMediatorViewBinder mBinder;
    public LoadStateListener mInterfaceListener;
    public boolean hasAdIcon;
    public boolean hasAdImage;
    protected WeakReference<Activity> activity;
    private ClickListener clickListener;
    private View adView;

    public NativeAdapter setZoneResponseItem(AdMediatorZoneResponseItem zoneResponseItem) {
        this.zoneResponseItem = zoneResponseItem;
        return this;
    }

    private boolean isBanner() {
        return zoneResponseItem != null && "BANNER".equals(zoneResponseItem.type);
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void load(AdMediatorZoneResponseItem item, WeakReference<Activity> activity, LoadStateListener listener) {
        this.zoneResponseItem = item;
        this.activity = activity;
        this.mInterfaceListener = listener;
        if (isActivityRequiredForLoad(activity != null ? activity.get() : null) && (activity == null || activity.get() == null)) {
            onAdFail();
            return;
        }
        try {
            if (isBanner()) {
                loadBanner(activity);
            } else {
                requestAd(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onAdFail();
        }
    }

    /**
     * A null binder asks for the banner view, otherwise the native view is built from the binder's
     * layout.
     */
    public View getAdView(Context context, ViewGroup parent, ViewGroup.LayoutParams params, AdMediatorViewBinder binder) {
        View view;
        if (binder == null) {
            view = getBannerView(activity);
        } else {
            view = createAdView(LayoutInflater.from(context), binder, activity, parent);
            if (view != null) {
                addAdChoivesView(view, binder);
            }
        }
        if (view != null && params != null) {
            view.setLayoutParams(params);
        }
        adView = view;
        return view;
    }

    public void pause() {
        pauseNative();
    }

    public void resume() {
        resumeNative();
    }

    public void destroy() {
        try {
            if (isBanner()) {
                destroyBanner();
            } else {
                if (adView != null && mBinder != null) {
                    removeAdChoicesView(adView, mBinder);
                }
                releaseAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearParentView();
        mInterfaceListener = null;
        clickListener = null;
    }

    protected void clearParentView() {
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    public boolean isActivityRequiredForLoad(Activity activity) {
        return true;
    }

    protected boolean requestAd(WeakReference<Activity> activity) {
        return loadNative(activity);
    }

    protected boolean loadNative(WeakReference<Activity> activity) {
        return loadNativeAd(activity);
    }

    protected boolean loadNativeAd(WeakReference<Activity> activity) {
        onAdFail();
        return false;
    }

    public boolean loadBanner(WeakReference<Activity> activity) {
        onAdFail();
        return false;
    }

    protected View createAdView(LayoutInflater inflater, AdMediatorViewBinder binder, WeakReference<Activity> activity, ViewGroup parent) {
        return getNativeView(inflater, binder, activity, parent);
    }

    protected View getNativeView(LayoutInflater inflater, AdMediatorViewBinder binder, WeakReference<Activity> activity, ViewGroup parent) {
        return createAdView2(inflater, binder, activity, parent);
    }

    protected View createAdView2(LayoutInflater inflater, AdMediatorViewBinder binder, WeakReference<Activity> activity, ViewGroup parent) {
        return null;
    }

    protected View getBannerView(WeakReference<Activity> activity) {
        return getAdView2(activity);
    }

    protected View getAdView2(WeakReference<Activity> activity) {
        return null;
    }

    public void addAdChoivesView(View view, AdMediatorViewBinder binder) {
    }

    public void removeAdChoicesView(View view, AdMediatorViewBinder binder) {
    }

    protected void releaseAd() {
        destroyNative();
    }

    protected void destroyNative() {
        releaseNativeResources();
    }

    protected void releaseNativeResources() {
    }

    protected void destroyBanner() {
    }

    protected void pauseNative() {
    }

    protected void resumeNative() {
    }

    protected void onAdReady() {
        if (mInterfaceListener != null) {
            mInterfaceListener.onReady(this);
        }
    }

    protected void onAdFail() {
        if (mInterfaceListener != null) {
            mInterfaceListener.onStart();
        }
    }

    protected void onAdClick() {
        if (clickListener != null && zoneResponseItem != null) {
            clickListener.onClick(zoneResponseItem.network);
        }
    }
}
