package com.jaltanex.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltanex.mediation.adapter.AdInstanceBase;
import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.listener.AdMediatorViewListener;
import com.jaltanex.mediation.listener.Callback;
import com.jaltanex.mediation.listener.LoadCallback;
import com.jaltanex.mediation.listener.LoadStateListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.AdZoneResponse;
import com.jaltanex.mediation.model.CachedAd;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

/**
 * A native (or banner) ad of a zone, built from the app's binder layout. load() asks the zone
 * service, then walks the zone's main and fallback items one at a time, each under the zone's
 * request timeout, until a native adapter loads; its view is then built and handed to the
 * listener. View status: 0 idle, 1 loading, 2 holding an ad, 3 destroyed.
 */
public class AdMediatorView {

    private int viewStatus;
    /**
     * The app's listener: clicks, and ready or failed.
     */
    AdMediatorViewListener clickListener;
    NativeAdapter currentAdapter;
    Context adViewContext;
    ViewGroup adViewContainer;
    ViewGroup.LayoutParams adViewParams;
    boolean preloadNext;
    String zoneId;
    AdMediatorViewBinder viewBinder;
    NativeAdapter pendingRequest;
    int errorCode;

    private final WeakReference<Activity> activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdZoneResponse zoneResponse;
    private int itemIndex;
    private Timer timer;
    private View adView;
    private Observer readyObserver;

    public AdMediatorView(Activity activity, String zoneId, AdMediatorViewListener listener, AdMediatorViewBinder viewBinder) {
        this(activity, zoneId, 0, listener, viewBinder);
    }

    /**
     * preloadCount above 0 makes the view preload the zone's next ad once its own is shown.
     */
    public AdMediatorView(Activity activity, String zoneId, int preloadCount, AdMediatorViewListener listener, AdMediatorViewBinder viewBinder) {
        this.activity = new WeakReference<>(activity);
        this.adViewContext = activity;
        this.adViewContainer = new FrameLayout(activity);
        this.zoneId = zoneId;
        this.preloadNext = preloadCount > 0;
        this.clickListener = listener;
        this.viewBinder = viewBinder;
    }

    public void load() {
        if (viewStatus == 1 || viewStatus == 3) {
            return;
        }
        if (!AdMediator.getInstance().isConfigReady()) {
            // Loads once the mediation's config is ready.
            if (readyObserver == null) {
                readyObserver = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        if ((int) ((Object[]) arg)[0] == 1) {
                            AdEventBus.getInstance().deleteObserver(this);
                            readyObserver = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    load();
                                }
                            });
                        }
                    }
                };
                AdEventBus.getInstance().addObserver(readyObserver);
            }
            return;
        }
        if (ConfigCache.getInstance().isZoneBlocked(zoneId)) {
            fail(AdMediator.ERR_ZONE_PASSIVE);
            return;
        }
        if (AdUtils.getConnectionState(adViewContext) != 1) {
            fail(AdMediator.ERR_CONNECTION);
            return;
        }
        viewStatus = 1;
        errorCode = 0;
        itemIndex = 0;
        zoneResponse = null;
        new AdRequestTask<>(AdRequestTask.ServiceType.ZONE_SERVICE, zoneId, new Callback<AdZoneResponse>() {
            @Override
            public void onResult(AdZoneResponse result) {
                if (viewStatus != 1) {
                    return;
                }
                if (!result.success) {
                    fail(AdMediator.ERR_WATERFALL_EMPTY);
                    return;
                }
                if (!AdUtils.checkZoneLimits(result, true)) {
                    fail(AdMediator.ERR_FREQ_CAP);
                    return;
                }
                zoneResponse = result;
                AdEventDispatcher.getInstance().logEvent(1, result.zoneId, 0);
                continueWaterfall(null, null);
            }

            @Override
            public void onError(String error, Exception err) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewStatus == 1) {
                            fail(AdMediator.ERR_CONNECTION);
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Requests the zone early, so that the zone answer is cached for a later load.
     */
    public void startRequestForZoneCache() {
        new AdRequestTask<AdZoneResponse>(AdRequestTask.ServiceType.ZONE_SERVICE, zoneId, null).execute();
    }

    /**
     * A loaded adapter goes to the callback. Without one the next item of the zone is requested;
     * when none is left the load fails with errorCode, or 400 (no fill).
     */
    void continueWaterfall(final AdInstanceBase adapter, final LoadCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    continueWaterfall(adapter, callback);
                }
            });
            return;
        }
        if (adapter != null && callback != null) {
            callback.onLoaded(adapter);
            return;
        }
        if (viewStatus != 1 || zoneResponse == null || pendingRequest != null) {
            return;
        }
        AdMediatorZoneResponseItem item;
        while ((item = nextItem()) != null) {
            if (item.spaceId.equals("") || !AdUtils.checkItemLimits(item, false)) {
                continue;
            }
            NativeAdapter nativeAdapter = AdapterManager.getInstance().createNativeAdapter(item);
            if (nativeAdapter != null) {
                request(item, nativeAdapter);
                return;
            }
        }
        fail(errorCode != 0 ? errorCode : AdMediator.ERR_NO_FILL);
    }

    private AdMediatorZoneResponseItem nextItem() {
        int mainSize = zoneResponse.mainItems != null ? zoneResponse.mainItems.size() : 0;
        int fallbackSize = zoneResponse.fallbackItems != null ? zoneResponse.fallbackItems.size() : 0;
        if (itemIndex < mainSize) {
            return zoneResponse.mainItems.get(itemIndex++);
        }
        if (itemIndex < mainSize + fallbackSize) {
            return zoneResponse.fallbackItems.get(itemIndex++ - mainSize);
        }
        return null;
    }

    private void request(final AdMediatorZoneResponseItem item, final NativeAdapter adapter) {
        item.waterfallLog.requested = true;
        item.waterfallLog.requestedAt = System.currentTimeMillis();
        pendingRequest = adapter;
        viewBinder.inflater = LayoutInflater.from(adViewContext);
        adapter.mBinder = viewBinder;
        timer = new Timer();
        timer.schedule(new TimeoutTask(new TimeoutScheduler(this)), zoneResponse.requestTimeout > 0 ? zoneResponse.requestTimeout : 5000L);
        adapter.load(item, activity, new LoadStateListener() {
            @Override
            public void onStart() {
                // The adapter's load failed.
                if (pendingRequest == adapter) {
                    reportLoadFailure(adapter, item);
                    continueWaterfall(null, null);
                }
            }

            @Override
            public void onReady(NativeAdapter loaded) {
                if (pendingRequest != loaded || viewStatus != 1) {
                    loaded.destroy();
                    return;
                }
                cancelTimer();
                pendingRequest = null;
                item.waterfallLog.isFilled = true;
                item.waterfallLog.filledAt = System.currentTimeMillis();
                AdEventDispatcher.getInstance().logEvent(3, item);
                continueWaterfall(loaded, new WaterfallListener(AdMediatorView.this, new CachedAd(item.network, item.lifetime, loaded)));
            }
        });
    }

    /**
     * Drops the pending request (or the given adapter) as failed with errorCode.
     */
    void reportLoadFailure(NativeAdapter adapter, AdMediatorZoneResponseItem item) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final int code = errorCode;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    errorCode = code;
                    reportLoadFailure(null, null);
                }
            });
            return;
        }
        cancelTimer();
        if (adapter == null) {
            adapter = pendingRequest;
        }
        if (adapter == null) {
            return;
        }
        if (item == null) {
            item = adapter.zoneResponseItem;
        }
        if (adapter == pendingRequest) {
            pendingRequest = null;
        }
        if (item != null) {
            item.waterfallLog.isFilled = false;
            item.waterfallLog.errorCode = errorCode;
            item.waterfallLog.isTimeout = errorCode == AdMediator.ERR_ZONE_TIMEOUT;
            AdEventDispatcher.getInstance().logEvent(5, item);
        }
        adapter.destroy();
    }

    private void fail(int code) {
        cancelTimer();
        viewStatus = 0;
        errorCode = code;
        if (code == AdMediator.ERR_NO_FILL || code == AdMediator.ERR_WATERFALL_EMPTY) {
            AdEventDispatcher.getInstance().logEvent(5, zoneId, 0);
        }
        if (clickListener != null) {
            clickListener.onFail(code);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows the loaded adapter, unless the view was destroyed meanwhile.
     */
    static void onNativeAdLoaded(AdMediatorView view, NativeAdapter adapter) {
        if (view.viewStatus == 3) {
            adapter.destroy();
            return;
        }
        view.handler.post(new AdDisplayTask(view, adapter));
    }

    static void setBannerAdapter(AdMediatorView view, NativeAdapter adapter) {
        if (view.currentAdapter != null && view.currentAdapter != adapter) {
            view.currentAdapter.destroy();
        }
        view.currentAdapter = adapter;
    }

    static void showNativeAd(AdMediatorView view, AdMediatorZoneResponseItem item, NativeAdapter adapter) {
        if (view.currentAdapter != null && view.currentAdapter != adapter) {
            view.currentAdapter.destroy();
        }
        view.currentAdapter = adapter;
        showAdView(view, adapter.getAdView(view.adViewContext, view.adViewContainer, view.adViewParams, view.viewBinder), item, false, 0);
    }

    /**
     * Makes adView this view's ad and tells the listener; a failed or missing view fails the load
     * with code (400 when 0).
     */
    static void showAdView(AdMediatorView view, View adView, AdMediatorZoneResponseItem item, boolean failed, int code) {
        if (failed || adView == null) {
            view.fail(code != 0 ? code : AdMediator.ERR_NO_FILL);
            return;
        }
        view.adView = adView;
        view.viewStatus = 2;
        AdUtils.updateCounters("ZONE*" + item.zoneId);
        AdUtils.updateCounters(item.zoneId + '*' + item.placementId);
        AdEventDispatcher.getInstance().notifyItem(2, item);
        AdEventDispatcher.getInstance().logEvent(2, item.zoneId, 0);
        if (view.clickListener != null) {
            view.clickListener.onReady(item.network, item.ecpm, adView);
        }
    }

    int getViewStatus() {
        return viewStatus;
    }

    public View getView() {
        return adView;
    }

    public boolean isAdLoaded() {
        return viewStatus == 2 && adView != null;
    }

    public boolean isDestroyed() {
        return viewStatus == 3;
    }

    public void destroy() {
        cancelTimer();
        if (readyObserver != null) {
            AdEventBus.getInstance().deleteObserver(readyObserver);
            readyObserver = null;
        }
        if (pendingRequest != null) {
            pendingRequest.destroy();
            pendingRequest = null;
        }
        if (currentAdapter != null) {
            currentAdapter.destroy();
            currentAdapter = null;
        }
        adView = null;
        clickListener = null;
        viewStatus = 3;
    }

    /**
     * Holds the view whose pending request a TimeoutTask watches.
     */
    static class TimeoutScheduler {
        final AdMediatorView view;

        TimeoutScheduler(AdMediatorView view) {
            this.view = view;
        }
    }
}
