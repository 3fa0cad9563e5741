package com.jaltanex.mediation.adapter;

import android.app.Activity;

import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.listener.AdStateListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

import java.lang.ref.WeakReference;

/**
 * Full-screen adapter (interstitial, or rewarded when the item's type is "VIDEO"). Subclasses
 * fill in the load, show and destroy hooks of their formats and report back through the onAd*
 * callbacks, which this class hands to the AdStateListener under the names its callers read
 * them by: onFail is "loaded", onShow "load failed", onReward "dismissed", onClick "completed",
 * onExpire "clicked" and onClose "failed to show".
 */
public abstract class VideoAdapterBase extends AdInstanceBase {

    public boolean isSingleton;
    public boolean isSingletonForIntAndRewardedBoth;
    public boolean isSingletonForPlacement;
    /**
     * The loaded SDK ad object, if the network hands one out.
     */
    protected Object adObject1;
    protected WeakReference<Activity> activity;
    private AdStateListener listener;

    public VideoAdapterBase setZoneResponseItem(AdMediatorZoneResponseItem zoneResponseItem) {
        this.zoneResponseItem = zoneResponseItem;
        return this;
    }

    private boolean isRewarded() {
        return zoneResponseItem != null && "VIDEO".equals(zoneResponseItem.type);
    }

    public void load(AdMediatorZoneResponseItem item, WeakReference<Activity> activity, AdStateListener listener) {
        this.zoneResponseItem = item;
        this.activity = activity;
        this.listener = listener;
        try {
            resetAdState();
            if (isRewarded()) {
                loadVideo();
            } else {
                loadInterstitial();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onAdFail();
        }
    }

    public void show() {
        try {
            if (isRewarded()) {
                showVideo();
            } else {
                showInterstitial();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onAdFailToShow();
        }
    }

    public void destroy() {
        try {
            if (isRewarded()) {
                destroyVideo();
            } else {
                destroyInterstitial();
            }
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        listener = null;
    }

    protected void loadInterstitial() {
        onAdFail();
    }

    protected void loadVideo() {
        onAdFail();
    }

    protected void showInterstitial() {
        onAdFailToShow();
    }

    protected void showVideo() {
        onAdFailToShow();
    }

    protected void destroyInterstitial() {
    }

    protected void destroyVideo() {
    }

    protected void resetAdState() {
    }

    protected void release() {
    }

    protected void onAdReady() {
        if (listener != null) {
            listener.onFail(this);
        }
    }

    protected void onAdFail() {
        if (listener != null) {
            listener.onShow(this);
        }
    }

    /**
     * Also drops the placement listener the adapter registered on its network's launcher under key.
     */
    protected void onAdFail(String network, String key) {
        removePlacementListener(network, key);
        onAdFail();
    }

    protected void onAdFailToShow() {
        if (listener != null) {
            listener.onClose(this);
        }
    }

    protected void onAdFailToShow(String network, String key) {
        removePlacementListener(network, key);
        onAdFailToShow();
    }

    protected void onAdDismiss() {
        if (listener != null) {
            listener.onReward(this);
        }
    }

    protected void onAdComplete() {
        if (listener != null) {
            listener.onClick(this);
        }
    }

    protected void onAdClick() {
        if (listener != null) {
            listener.onExpire(this);
        }
    }

    private void removePlacementListener(String network, String key) {
        LaunchAdapter launcher = AdapterManager.getInstance().loadLauncher(network);
        if (launcher != null && key != null) {
            launcher.removeListenerForPlacement(key);
        }
    }
}
