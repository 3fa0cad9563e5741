/*
 * Drives one interstitial placement through loading, showing and release. startLoad fetches the
 * zone's waterfall, then loadNext and nextZone request its items one answer at a time, and the
 * adapter callbacks feed the static on* handlers. Those handlers move the shared int state: 0
 * after construction, failure or dismissal, 1 while loading, 2 when loaded, 3 after a show ran,
 * and 4 when released. notifyListener posts every listener callback on the main looper and spaces
 * out repeated failures. Loads begin from refreshAd, a show runs only in state 2, and destroy
 * either hands the ad to AdCache or destroys it.
 */
package com.jaltanex.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jaltanex.mediation.listener.AdMediatorAdListener;
import com.jaltanex.mediation.listener.AdShowListener;
import com.jaltanex.mediation.listener.AdStateListener;
import com.jaltanex.mediation.listener.Callback;
import com.jaltanex.mediation.listener.LoadCallback;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.AdZoneResponse;
import com.jaltanex.mediation.adapter.AdInstance;
import com.jaltanex.mediation.adapter.AdInstanceBase;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;

public class AdMediatorInterstitial extends AdMediatorBase {

    /**
     * Set in init to this object's hash code as a string. It keys MediatorManager.removeListeners,
     * AdManager.clear, each requested item's extra field and the per-request key
     * instanceId_requestCount.
     */
    private String instanceId;
    private String zoneName;
    private String trackingId;
    /**
     * Counts show runs since the last load that did not keep attempts. onZoneExpired and
     * onShowFailed branch on whether it equals 1.
     */
    private int showAttempts;
    /**
     * Requests sent by loadNext that have not yet been answered through their listener. Waterfall
     * step 4 waits 5000 ms while this is above zero.
     */
    private int activeRequests;
    /**
     * Expiry handed to AdCache together with adKey when a loaded ad is released. onAdLoaded takes
     * it from the caller, or from AdCache.computeExpiry when the caller passes 0 or less.
     */
    private long expireTime;
    private int requestCount;
    /**
     * Failure back-off: retryDelay doubles from 2000 ms up to 16000 ms, nextRetryTime is the end
     * of the current window, and firstFailTime 0 means no failure since the last other event.
     */
    private int retryDelay;
    private long nextRetryTime;
    private long firstFailTime;
    private int rewardAmount;
    private String placementKey;
    /**
     * True while a deferred load waits for the mediator. Whichever of ReadyObserver or the
     * ten-second runnable clears it first acts, and the other then does nothing.
     */
    boolean observing;
    AdMediatorAdListener adListener;
    Observer observer;
    private VideoAdapterBase currentAd;
    /**
     * placementId of the ad that failed its first show. loadNext skips it during the reload that
     * onZoneExpired starts, and any load that does not keep attempts clears it.
     */
    private String lastZoneId;
    /**
     * Overall load timeout in ms. It is filled from a zone response's overallTimeout only while it
     * is still 0, so later responses leave it unchanged.
     */
    private int timeout;
    private Timer timer;
    int state;
    private AdMediatorZoneResponseItem currentZone;
    private boolean autoShow;
    /**
     * Set by onAdCached just before loadWithListener and read back in loadAd's onShow, so they
     * hold the cache key and delay of the most recently filled item.
     */
    private String pendingKey;
    private long pendingDelay;
    private String adKey;
    /**
     * Per-request timeout passed to each AdShowListener. It is 5000 ms when the zone response
     * gives 0 or less.
     */
    private long zoneTimeout;
    /**
     * True between a delayed scheduleNext and its posted run. loadNext returns at once while it is
     * set, so callbacks that arrive in that gap do not advance the waterfall.
     */
    private boolean delayed;
    /**
     * Becomes true once requestAd accepts a request. After that, later requests of the same load
     * carry the zone's requestInterval instead of 0.
     */
    private boolean biddingEnabled;
    /**
     * Steps 1 and 2 walk mainItems, 3 drains retryQueue, 4 waits for outstanding requests, 5 walks
     * fallbackItems, 6 drains retryQueue again, and 7 ends the walk.
     */
    private int waterfallStep;
    Handler mainHandler;
    /**
     * Next index into mainItems or fallbackItems. scheduleNext resets it to 0 on every step
     * change.
     */
    private int zoneIndex;
    /**
     * Items that failed with code 2 during step 2 or step 5. Steps 3 and 6 retry them in the order
     * they failed.
     */
    private final ArrayList<AdMediatorZoneResponseItem> retryQueue;
    /**
     * One-shot flags. loadReported limits the load event to once per zone response. readyReported
     * and showPosted limit the ready callback and the ShownNotifyTask to once per refreshAd call,
     * which resets both.
     */
    private boolean loadReported = false;
    private boolean readyReported = false;
    private boolean showPosted = false;

    /**
     * The back-off starts at the values that notifyListener restores after any non-failure event.
     * init receives the placement key and the listener; its third argument is not read.
     */
    public AdMediatorInterstitial(Activity activity, String placementKey, AdMediatorAdListener adListener) {
        this.autoShow = true;
        this.retryQueue = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.zoneIndex = 0;
        this.waterfallStep = 1;
        this.state = 0;
        this.retryDelay = 2000;
        this.showAttempts = 0;
        this.activeRequests = 0;
        this.nextRetryTime = 2000;
        this.firstFailTime = 0L;
        this.lastZoneId = "";
        this.zoneName = "";
        this.placementKey = "";
        this.rewardAmount = 0;
        
        this.init(activity, placementKey, "", adListener);
    }

    /**
     * autoShow is kept in the field of that name. keepAttempts true keeps showAttempts and
     * lastZoneId from the previous attempt, which the retry after a failed show relies on.
     */
    void startLoad(final boolean autoShow, final boolean keepAttempts) {
        // A load starts only from state 0 or 4. A load in progress, a loaded ad and an ad already
        // shown are left as they are.
        if (this.state == 1 || this.state == 2 || this.state == 3) {
            return;
        }
        // Clears the previous timer, listeners and ad. The state is never 2 here, so nothing is
        // cached, and releaseAd leaves the state at 4 until it is set again below.
        this.releaseAd(false);
        
        if (!AdMediator.getInstance().isConfigReady()) {
            // Wait for the mediator to become ready, giving up after ten seconds.
            this.state = 1;
            this.observing = true;
            // ReadyObserver clears observing and later posts ResetTask, which runs this method
            // again with the same two flags.
            this.observer = new ReadyObserver(this, autoShow, keepAttempts);
            AdEventBus.getInstance().addObserver(this.observer);
            
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the ready path has already cleared observing, this runnable only
                    // returns. An instance destroyed in the meantime is unregistered without any
                    // failure being reported.
                    if (!AdMediatorInterstitial.this.observing) {
                        return;
                    }
                    AdMediatorInterstitial.this.observing = false;
                    if (AdMediatorInterstitial.this.state == 4) {
                        AdEventBus.getInstance().deleteObserver(AdMediatorInterstitial.this.observer);
                        AdMediatorInterstitial.this.observer = null;
                        return;
                    }
                    AdMediatorInterstitial.this.notifyListener(161, AdMediator.ERR_CONNECTION);
                    AdEventBus.getInstance().deleteObserver(AdMediatorInterstitial.this.observer);
                    AdMediatorInterstitial.this.observer = null;
                }
            }, 10000);
            return;
        }
        
        if (!keepAttempts) {
            this.showAttempts = 0;
            this.lastZoneId = "";
        }
        LifecycleTracker.getInstance().reset();
        
        this.state = 1;
        this.autoShow = autoShow;
        this.waterfallStep = 1;
        // Each load gets a fresh requestCount, so the request key instanceId_requestCount used in
        // loadNext differs from that of earlier loads.
        this.requestCount++;
        this.biddingEnabled = false;
        this.activeRequests = 0;
        this.pendingKey = "";
        this.pendingDelay = 0L;
        this.resetState();
        
        try {
            // Only connection state 1 fetches the zone. Any other value drops the old response and
            // reports ERR_CONNECTION, which returns the state to 0.
            if (AdUtils.getConnectionState(AdMediator.getInstance().getContext()) == 1) {
                new AdRequestTask<AdZoneResponse>(AdRequestTask.ServiceType.ZONE_SERVICE, this.placementKey, new Callback() {
                    @Override
                    public void onResult(final Object o) {
                        final AdZoneResponse adZoneResponse = (AdZoneResponse) o;
                        // A null response returns without a callback and leaves the state at 1.
                        if (adZoneResponse == null) {
                            return;
                        }
                        if (!adZoneResponse.success) {
                            AdMediatorInterstitial.this.loadReported = false;
                            AdMediatorInterstitial.this.notifyListener(161, AdMediator.ERR_WATERFALL_EMPTY);
                            return;
                        }
                        // The zone frequency cap is checked with true here, and with false at show
                        // time and in refreshAd.
                        if (!AdUtils.checkZoneLimits(adZoneResponse, true)) {
                            AdMediatorInterstitial.this.notifyListener(161, AdMediator.ERR_FREQ_CAP);
                            return;
                        }
                        AdMediatorInterstitial.this.loadReported = false;
                        // For example, a requestTimeout of 0 gives each request 5000 ms, while
                        // 3000 gives it 3000 ms.
                        AdMediatorInterstitial.this.zoneTimeout = ((adZoneResponse.requestTimeout > 0) ? adZoneResponse.requestTimeout : 5000L);
                        AdMediatorInterstitial.this.zoneName = adZoneResponse.zoneId;
                        AdMediatorInterstitial.this.zoneIndex = 0;
                        AdMediatorInterstitial.this.waterfallStep = 1;
                        AdMediatorInterstitial.this.zoneResponse = adZoneResponse;
                        if (AdMediatorInterstitial.this.timeout == 0) {
                            AdMediatorInterstitial.this.timeout = AdMediatorInterstitial.this.zoneResponse.overallTimeout;
                        }
                        
                        // notifyListener and releaseAd both cancel this timer, so it can fire only
                        // while no callback has been sent since this load set it.
                        if (AdMediatorInterstitial.this.timeout > 0) {
                            (AdMediatorInterstitial.this.timer = new Timer()).schedule(new InterstitialTimeoutTask(new TimeoutScheduler(AdMediatorInterstitial.this)), (long) AdMediatorInterstitial.this.timeout);
                        }
                        
                        AdEventDispatcher.getInstance().logEvent(1, AdMediatorInterstitial.this.zoneName, 0);
                        // Requests the first waterfall item. Each later item is requested from the
                        // listener callbacks or from scheduleNext.
                        AdMediatorInterstitial.this.loadNext(true);
                        AdMediatorInterstitial.this.startLoading(AdMediatorInterstitial.this.instanceId);
                    }
                    
                    @Override
                    public void onError(final String s, final Exception ex) {
                        // loadNext then works from the zoneResponse field as it stands. When that
                        // field is null, nextZone returns null and nothing is requested.
                        AdMediatorInterstitial.this.handleResult((AdInstanceBase) null, (LoadCallback) null);
                        AdMediatorInterstitial.this.loadNext(true);
                    }
                }).execute();
            }
            else {
                this.zoneResponse = null;
                this.zoneIndex = 0;
                this.waterfallStep = 1;
                this.notifyListener(161, AdMediator.ERR_CONNECTION);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Moves the waterfall on to its next stage, optionally after a delay.
    private void scheduleNext(final long delay) {
        // Resetting the index makes step 2 walk mainItems again from 0 and step 5 walk
        // fallbackItems from 0.
        this.zoneIndex = 0;
        final int waterfallStep = this.waterfallStep;
        int waterfallStep2;
        // Steps 1 to 5 move up by one, while step 6 and any other value go to 7. For example, step
        // 3 becomes step 4.
        if (waterfallStep == 5) {
            waterfallStep2 = 6;
        }
        else if (waterfallStep == 4) {
            waterfallStep2 = 5;
        }
        else if (waterfallStep == 3) {
            waterfallStep2 = 4;
        }
        else if (waterfallStep == 2) {
            waterfallStep2 = 3;
        }
        else if (waterfallStep == 1) {
            waterfallStep2 = 2;
        }
        else {
            waterfallStep2 = 7;
        }
        this.waterfallStep = waterfallStep2;
        
        // With a delay, the delayed flag holds off loadNext until the posted run calls
        // loadNext(true). Without one, loadNext(false) runs at once.
        if (delay > 0L) {
            this.delayed = true;
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdMediatorInterstitial.this.delayed = false;
                    AdMediatorInterstitial.this.loadNext(true);
                }
            }, delay);
        }
        else {
            this.loadNext(false);
        }
    }

    /**
     * Returns the next item for the current step, or null. A null means the step is exhausted or
     * waiting, and scheduleNext or requestNext has already been called, possibly requesting an
     * item through a nested loadNext. b true adds a 2000 ms wait when a main or fallback list runs
     * out.
     */
    private AdMediatorZoneResponseItem nextZone(final boolean b) {
        if (this.zoneResponse == null) {
            return null;
        }
        if (this.zoneResponse.mainItems == null || this.zoneResponse.mainItems.size() == 0) {
            // With both lists empty, the base requestNext is called with nulls and no item is
            // requested.
            if (this.zoneResponse.fallbackItems == null || this.zoneResponse.fallbackItems.size() == 0) {
                this.requestNext((AdInstanceBase) null, (LoadCallback) null);
                return null;
            }
        }
        AdMediatorZoneResponseItem adMediatorZoneResponseItem = null;
        if (this.waterfallStep != 1 && this.waterfallStep != 2) {
            if (this.waterfallStep == 3) {
                if (this.retryQueue.size() <= 0) {
                    this.scheduleNext(0L);
                    return null;
                }
                // Items are taken from the head of the queue, so retries run in the order the
                // items failed.
                adMediatorZoneResponseItem = this.retryQueue.get(0);
                this.retryQueue.remove(0);
            }
            else if (this.waterfallStep == 4) {
                // Step 4 is a pause: 5000 ms while requests are still outstanding, none otherwise.
                // After that, step 5 begins.
                if (this.activeRequests > 0) {
                    String.valueOf(this.activeRequests);
                }
                long n;
                if (this.activeRequests > 0) {
                    n = 5000L;
                }
                else {
                    n = 0L;
                }
                this.scheduleNext(n);
                return null;
            }
            else if (this.waterfallStep == 5) {
                // For example, with two fallback items, indices 0 and 1 return items, and at index
                // 2 the step ends, waiting 2000 ms when b is true.
                if (this.zoneIndex >= this.zoneResponse.fallbackItems.size()) {
                    long n2;
                    if (this.zoneResponse.fallbackItems.size() == 0 || !b) {
                        n2 = 0L;
                    }
                    else {
                        n2 = 2000L;
                    }
                    this.scheduleNext(n2);
                    return null;
                }
                adMediatorZoneResponseItem = this.zoneResponse.fallbackItems.get(this.zoneIndex);
                ++this.zoneIndex;
            }
            else if (this.waterfallStep == 6) {
                if (this.retryQueue.size() <= 0) {
                    long n3;
                    if (this.zoneResponse.fallbackItems.size() == 0 || !b) {
                        n3 = 0L;
                    }
                    else {
                        n3 = 2000L;
                    }
                    this.scheduleNext(n3);
                    return null;
                }
                adMediatorZoneResponseItem = this.retryQueue.get(0);
                this.retryQueue.remove(0);
            }
            else if (this.waterfallStep == 7) {
                // Ends the walk. The base requestNext is called with nulls only while the load is
                // still in progress.
                if (this.state == 1) {
                    this.requestNext((AdInstanceBase) null, (LoadCallback) null);
                }
                return null;
            }
        }
        else {
            // For example, with three main items, step 1 returns indices 0 to 2, then moves to
            // step 2 (after 2000 ms when b is true), and step 2 walks the same three again.
            if (this.zoneIndex >= this.zoneResponse.mainItems.size()) {
                this.scheduleNext(b ? 2000L : 0L);
                return null;
            }
            adMediatorZoneResponseItem = this.zoneResponse.mainItems.get(this.zoneIndex);
            ++this.zoneIndex;
        }
        return adMediatorZoneResponseItem;
    }

    /**
     * Shows only a loaded ad (state 2) from a real network. tag picks the tag limits and tag block
     * list; show() passes an empty tag.
     */
    private void showInternal(final String tag) {
        // Nothing is shown unless a loaded item exists, its network is not AdNetwork.NO's key and
        // the state is 2.
        if (this.currentZone == null || this.currentZone.network.equals(AdNetwork.NO.getKey()) || this.state != 2) {
            return;
        }
        // A lost connection at show time goes through failAndReset, which sends both a fail and a
        // dismiss callback.
        if (AdUtils.getConnectionState((Context) AdMediator.getInstance().getActivity()) != 1) {
            this.failAndReset(null);
            return;
        }
        // notifyListener keeps the state for ERR_FREQ_CAP_ON_SHOWN and ERR_TAG_PASSIVE, so after
        // these refusals the ad stays loaded and can be shown later. The tag cap is checked only
        // when a zone response is present.
        if (this.zoneResponse != null && !AdUtils.checkZoneLimits(this.zoneResponse, false)) {
            this.notifyListener(161, AdMediator.ERR_FREQ_CAP_ON_SHOWN);
            return;
        }
        if (this.zoneResponse != null && !AdUtils.checkTagLimits(tag)) {
            this.notifyListener(161, AdMediator.ERR_FREQ_CAP_ON_SHOWN);
            return;
        }
        if (ConfigCache.getInstance().isTagBlocked(tag)) {
            this.notifyListener(161, AdMediator.ERR_TAG_PASSIVE);
            return;
        }
        // The show counter is keyed as zoneId*placementId.
        AdUtils.updateCounters(this.currentZone.zoneId + '*' + this.currentZone.placementId);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The attempt is counted before show(), so onZoneExpired sees 1 for the first
                    // show of a load.
                    AdMediatorInterstitial.this.showAttempts++;
                    AdMediatorInterstitial.this.currentAd.show();
                    // onZoneLoaded moves to state 3 only if show() left the state at 2. An
                    // exception from show() is caught and leaves the state at 2.
                    if (AdMediatorInterstitial.this.state == 2) {
                        AdMediatorInterstitial.onZoneLoaded(AdMediatorInterstitial.this, AdMediatorInterstitial.this.currentZone);
                    }
                }
                catch (Exception ex) {
                    AdMediatorInterstitial.this.currentZone.toString();
                }
            }
        });
    }

    /**
     * Ends a failed show. It releases the adapter singleton, marks the item finished, sets state
     * 0, then sends fail and dismiss, both with ERR_ZONE_FAILED_TO_SHOW. The dismiss, being a
     * non-failure event, resets the back-off, so refreshAd is not throttled afterwards.
     */
    private void failAndReset(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
        AdEventDispatcher.getInstance().logEvent(7, this.zoneName, 0);
        if (this.currentAd != null) {
            MediatorManager.getInstance().releaseSingleton(this.currentAd);
        }
        if (adMediatorZoneResponseItem != null) {
            adMediatorZoneResponseItem.waterfallLog.finished = true;
        }
        if (this.currentAd != null && this.currentAd.zoneResponseItem != null) {
            this.currentAd.zoneResponseItem.toString();
        }
        this.state = 0;
        this.notifyListener(161, AdMediator.ERR_ZONE_FAILED_TO_SHOW);
        this.notifyListener(164, AdMediator.ERR_ZONE_FAILED_TO_SHOW);
    }

    private void init(final Activity activity, final String placementKey, final String s, final AdMediatorAdListener adListener) {
        try {
            // The activity is set only when the mediator has none. Errors are printed and ignored.
            if (AdMediator.getInstance().getActivity() == null) {
                AdMediator.getInstance().getConfig().setActivity(activity);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.placementKey = placementKey;
        this.adListener = adListener;
        this.instanceId = String.valueOf(this.hashCode());
        this.requestCount = 0;
    }

    /**
     * finalDestroy true is a final destroy: the listener is dropped, and an ad that was not cached
     * has its singleton released. A loaded ad is first offered to AdCache under adKey and expireTime; if
     * stored, it is not destroyed here.
     */
    private void releaseAd(final boolean finalDestroy) {
        // The overall timer is stopped first, so it cannot fire for an ad that is being released.
        try {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        boolean store = false;
        // Only a loaded ad is offered to the cache. When AdCache stores it, it is neither released
        // nor destroyed here, and this instance just drops its reference.
        if (this.state == 2) {
            store = AdCache.getInstance().store(this.adKey, this.expireTime, this.currentAd);
        }
        if (!store && finalDestroy && this.currentZone != null) {
            MediatorManager.getInstance().releaseSingleton(this.currentAd);
        }
        // State 4 is set even for the release inside startLoad, which overwrites it with 1
        // afterwards.
        this.state = 4;
        if (finalDestroy) {
            this.adListener = null;
        }
        // Listeners and records registered under instanceId are removed, so callbacks from earlier
        // requests are not routed here through MediatorManager.
        MediatorManager.getInstance().removeListeners(this.instanceId);
        AdManager.getInstance().clear(this.instanceId);
        if (this.currentAd != null && !store) {
            this.currentAd.destroy();
        }
        this.currentAd = null;
    }

    /**
     * event picks the callback: 161 fail with code, 162 complete, 163 ready, 164 dismiss. The
     * listener is read again when the runnable runs on the main thread, so a destroy before then
     * drops the callback.
     */
    private void notifyListener(final int event, final int code) {
        if (event == 163) {
            this.currentZone.toString();
        }
        else if (event == 161 && code != AdMediator.ERR_FREQ_CAP_ON_SHOWN && code != AdMediator.ERR_TAG_PASSIVE && code != AdMediator.ERR_ZONE_PASSIVE) {
            this.state = 0;
        }
        // Any callback, success or failure, cancels the overall load timer.
        try {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Without a listener, the method returns before the back-off bookkeeping, so unheard
        // failures do not advance the back-off.
        if (this.adListener == null) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AdMediatorInterstitial.this.adListener != null) {
                    if (event == 163) {
                        if (AdMediatorInterstitial.this.currentZone != null) {
                            AdMediatorInterstitial.this.adListener.onReady(AdMediatorInterstitial.this.currentZone.network, AdMediatorInterstitial.this.currentZone.ecpm);
                        }
                        else {
                            AdMediatorInterstitial.this.adListener.onReady("", 0);
                        }
                    }
                    else if (event == 161) {
                        AdMediatorInterstitial.this.adListener.onFail(code);
                    }
                    else if (event == 164) {
                        AdMediatorInterstitial.this.adListener.onDismiss("");
                    }
                    else if (event == 162) {
                        AdMediatorInterstitial.this.adListener.onComplete(AdMediatorInterstitial.this.currentZone != null ? AdMediatorInterstitial.this.currentZone.network : "");
                    }
                }
            }
        };
        if (event == 161) {
            if (code == AdMediator.ERR_NO_FILL || code == AdMediator.ERR_WATERFALL_EMPTY) {
                AdEventDispatcher.getInstance().logEvent(5, (TextUtils.isEmpty(this.zoneName) ? this.placementKey : this.zoneName), 0);
            }
            // Repeated failures are delivered with a back-off that doubles up to 16 seconds.
            final long currentTimeMillis = System.currentTimeMillis();
            // For example, a first failure at t=0 is posted at once and opens a window ending at
            // 2000.
            if (this.firstFailTime == 0L) {
                this.firstFailTime = currentTimeMillis;
                this.retryDelay = 2000;
                this.nextRetryTime = currentTimeMillis + 2000L;
                this.mainHandler.post(runnable);
                return;
            }
            // A failure inside the window is posted 1000 ms late, and the window is unchanged.
            if (currentTimeMillis <= this.nextRetryTime) {
                this.mainHandler.postDelayed(runnable, 1000L);
                return;
            }
            // A failure after the window moves it on: at t=2500 it becomes 2000 plus 4000, which
            // is 6000. At t=7000 it becomes 6000 plus 8000, which is 14000. The delay stops
            // growing at 16000.
            this.firstFailTime = this.nextRetryTime;
            int retryDelay = this.retryDelay;
            if (this.retryDelay < 16000) {
                retryDelay = this.retryDelay * 2;
                this.retryDelay = retryDelay;
            }
            this.nextRetryTime = this.firstFailTime + retryDelay;
        }
        else {
            // Any non-failure event clears the back-off, so refreshAd's throttle check is skipped
            // until the next failure.
            this.retryDelay = 2000;
            this.nextRetryTime = 2000L;
            this.firstFailTime = 0L;
        }
        this.mainHandler.post(runnable);
    }

    public void show() {
        this.showInternal("");
    }

    public void show(final String tag) {
        this.showInternal(tag);
    }

    public boolean isDestroyed() {
        return this.state == 4;
    }

    public boolean isLoaded() {
        return this.state == 2;
    }

    public void setCompletionReward(final int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public void setListener(final AdMediatorAdListener adMediatorAdListener) {
        this.adListener = adMediatorAdListener;
    }

    /**
     * Public (re)load entry. autoShow is passed on.
     */
    public void refreshAd(final boolean autoShow) {
        // A blocked placement is refused with ERR_ZONE_PASSIVE, which keeps the current state.
        if (ConfigCache.getInstance().isZoneBlocked(this.placementKey)) {
            this.notifyListener(161, AdMediator.ERR_ZONE_PASSIVE);
            return;
        }
        // An ad that is already loaded is not reloaded: ready is reported again while the zone
        // limits allow it, and otherwise the frequency-cap failure is reported.
        if (this.state == 2 && this.zoneResponse != null) {
            if (AdUtils.checkZoneLimits(this.zoneResponse, false)) {
                this.notifyListener(163, 0);
            }
            else {
                this.notifyListener(161, AdMediator.ERR_FREQ_CAP_ON_SHOWN);
            }
            return;
        }
        // States 1 and 3 are ignored, while states 0 and 4 go on to load, so a destroyed instance
        // can load again.
        if (this.state == 1 || this.state == 3) {
            return;
        }
        // Within the back-off window, the request is refused with ERR_TOO_MANY_REQUEST, which
        // itself passes through the back-off.
        if (this.firstFailTime != 0L && System.currentTimeMillis() <= this.nextRetryTime) {
            this.notifyListener(161, AdMediator.ERR_TOO_MANY_REQUEST);
            return;
        }
        // keepAttempts false makes startLoad clear showAttempts and lastZoneId, so a skipped
        // placement becomes eligible again.
        this.readyReported = false;
        this.showPosted = false;
        this.startLoad(autoShow, false);
    }

    public void destroy() {
        // A final release: the listener is dropped, and the ad is either cached or released and
        // destroyed.
        this.releaseAd(true);
    }

    /**
     * Holds the interstitial whose overall load timeout an InterstitialTimeoutTask watches.
     */
    static class TimeoutScheduler {
        final AdMediatorInterstitial interstitial;

        TimeoutScheduler(final AdMediatorInterstitial interstitial) {
            this.interstitial = interstitial;
        }
    }

    /**
     * Called from the timer thread; the failure is reported from the main thread if the load has
     * not ended meanwhile.
     */
    static void notifyLoadFailed(final AdMediatorInterstitial adMediatorInterstitial, final int n, final int n2) {
        adMediatorInterstitial.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The failure is reported only if the load is still running when the runnable
                // reaches the main thread.
                if (adMediatorInterstitial.state == 1) {
                    adMediatorInterstitial.notifyListener(n, n2);
                }
            }
        });
    }

    /**
     * Runs after a show: it sets state 3, creates the tracking id that onZoneRewarded later
     * finishes, logs the show, bumps the ZONE*zoneId counter and posts ShownNotifyTask once per
     * refreshAd call.
     */
    static void onZoneLoaded(final AdMediatorInterstitial adMediatorInterstitial, final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
        adMediatorZoneResponseItem.toString();
        adMediatorInterstitial.state = 3;
        adMediatorInterstitial.trackingId = TrackingManager.getInstance().createTrackingId(adMediatorInterstitial.zoneResponse, adMediatorInterstitial.currentZone);
        
        AdEventDispatcher.getInstance().notifyItem(2, adMediatorZoneResponseItem);
        // Verified items are logged a second time through logItem.
        if (adMediatorZoneResponseItem.verified) {
            AdEventDispatcher.getInstance().logItem(2, adMediatorZoneResponseItem);
        }
        AdEventDispatcher.getInstance().logEvent(2, adMediatorZoneResponseItem.zoneId, 0);
        AdUtils.updateCounters("ZONE*" + adMediatorZoneResponseItem.zoneId);
        
        if (!adMediatorInterstitial.showPosted) {
            adMediatorInterstitial.showPosted = true;
            adMediatorInterstitial.mainHandler.post(new ShownNotifyTask(adMediatorInterstitial, adMediatorZoneResponseItem));
        }
    }

    static void onZoneShown(final AdMediatorInterstitial adMediatorInterstitial, final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
        AdEventDispatcher.getInstance().notifyItem(4, adMediatorZoneResponseItem);
        if (adMediatorInterstitial.currentAd != null && adMediatorInterstitial.currentAd.zoneResponseItem != null) {
            final AdMediatorZoneResponseItem zoneResponseItem = adMediatorInterstitial.currentAd.zoneResponseItem;
            zoneResponseItem.toString();
        }
        // ClickNotifyTask is posted only while a listener is set.
        if (adMediatorInterstitial.adListener != null) {
            adMediatorInterstitial.mainHandler.post(new ClickNotifyTask(adMediatorInterstitial, adMediatorZoneResponseItem));
        }
    }

    static void onZoneExpired(final AdMediatorInterstitial adMediatorInterstitial, final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
        String network = adMediatorZoneResponseItem.network;
        String.valueOf(adMediatorInterstitial.showAttempts);
        // Acts only on the current placement after a load has completed (state 2, 3 or 4). Reports
        // for any other item are ignored.
        if (adMediatorInterstitial.state == 2 || adMediatorInterstitial.state == 3 || adMediatorInterstitial.state == 4) {
            if (adMediatorInterstitial.currentZone != null && adMediatorInterstitial.currentZone.placementId.equals(adMediatorZoneResponseItem.placementId)) {
                AdEventDispatcher.getInstance().notifyItem(7, adMediatorInterstitial.currentZone);
                // With no zone response, or when the config fails on the first failure, the show
                // fails at once without a reload.
                if (adMediatorInterstitial.zoneResponse == null || AdMediator.getInstance().getConfig().isFailToShowOnFirstFail()) {
                    adMediatorInterstitial.failAndReset(adMediatorZoneResponseItem);
                    return;
                }
                // On the first failed show, reload while skipping the failed placement.
                if (adMediatorInterstitial.showAttempts == 1) {
                    // State 0 comes first because startLoad returns in state 2 or 3.
                    // startLoad(true, true) keeps showAttempts at 1 and lastZoneId, so the reload
                    // skips the failed placement and shows as soon as it loads. A failure of that
                    // second show sees showAttempts 2 and ends in failAndReset.
                    adMediatorInterstitial.state = 0;
                    adMediatorInterstitial.lastZoneId = adMediatorInterstitial.currentZone.placementId;
                    adMediatorInterstitial.startLoad(true, true);
                }
                else {
                    adMediatorInterstitial.lastZoneId = "";
                    adMediatorInterstitial.failAndReset(adMediatorZoneResponseItem);
                }
            }
        }
    }

    static void onZoneRewarded(final AdMediatorInterstitial adMediatorInterstitial) {
        if (adMediatorInterstitial.currentZone != null) {
            adMediatorInterstitial.currentZone.toString();
        }
        // The reward amount is stored in the item's rank before the item is dispatched, and the
        // complete callback (162) then resets the failure back-off.
        if (adMediatorInterstitial.currentZone != null) {
            adMediatorInterstitial.currentZone.rank = adMediatorInterstitial.rewardAmount;
        }
        AdEventDispatcher.getInstance().notifyItem(9, adMediatorInterstitial.currentZone);
        AdEventDispatcher.getInstance().logEvent(9, adMediatorInterstitial.currentZone.zoneId, adMediatorInterstitial.rewardAmount);
        TrackingManager.getInstance().finish(adMediatorInterstitial.trackingId);
        adMediatorInterstitial.notifyListener(162, 0);
    }

    /**
     * Ends a shown ad: releases the singleton, marks the item finished and returns to state 0, so
     * refreshAd can load again, then sends dismiss (164).
     */
    static void onZoneDismissed(final AdMediatorInterstitial adMediatorInterstitial, final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
        if (adMediatorInterstitial.currentAd != null) {
            MediatorManager.getInstance().releaseSingleton(adMediatorInterstitial.currentAd);
        }
        if (adMediatorZoneResponseItem != null) {
            adMediatorZoneResponseItem.waterfallLog.finished = true;
        }
        if (adMediatorInterstitial.currentAd != null && adMediatorInterstitial.currentAd.zoneResponseItem != null) {
            final AdMediatorZoneResponseItem zoneResponseItem = adMediatorInterstitial.currentAd.zoneResponseItem;
            zoneResponseItem.toString();
        }
        adMediatorInterstitial.state = 0;
        adMediatorInterstitial.notifyListener(164, 0);
    }

    static void onAdLoaded(final AdMediatorInterstitial adMediatorInterstitial, final VideoAdapterBase currentAd, final String adKey, final long n) {
        // State 2 is set before show() is called below, because showInternal requires it.
        adMediatorInterstitial.state = 2;
        adMediatorInterstitial.currentZone = currentAd.zoneResponseItem;
        long expireTime;
        // For example, n 0 takes AdCache.computeExpiry for the item, while n 30000 is stored as
        // 30000.
        if (n <= 0L) {
            expireTime = AdCache.getInstance().computeExpiry(adMediatorInterstitial.currentZone);
        }
        else {
            expireTime = n;
        }
        adMediatorInterstitial.expireTime = expireTime;
        adMediatorInterstitial.adKey = adKey;
        adMediatorInterstitial.currentAd = currentAd;
        // Ready is reported only once per refreshAd call, even when several items fill.
        if (!adMediatorInterstitial.readyReported) {
            adMediatorInterstitial.readyReported = true;
            adMediatorInterstitial.notifyListener(163, 0);
        }
        if (!adMediatorInterstitial.loadReported) {
            adMediatorInterstitial.loadReported = true;
            AdEventDispatcher.getInstance().logEvent(3, adMediatorInterstitial.zoneName, 0);
        }
        // With autoShow set, including every reload started by onZoneExpired, the ad is shown as
        // soon as it loads.
        if (adMediatorInterstitial.autoShow) {
            adMediatorInterstitial.show();
        }
    }

    @Override
    void onShowFailed() {
        // Reached from loadAd's onShow when no winning instance was given. On the first attempt
        // the show fails and resets; otherwise ERR_NO_FILL is reported.
        if (this.showAttempts == 1) {
            AdEventDispatcher.getInstance().logEvent(5, this.zoneName, 0);
            this.failAndReset(null);
        }
        else {
            this.notifyListener(161, AdMediator.ERR_NO_FILL);
        }
    }

    /**
     * Each call requests one item. Skipped items recurse into the next one, and failures from the
     * request listener call this method again, so the waterfall advances one answer at a time.
     */
    private void loadNext(final boolean b) {
        try {
            // Nothing happens unless a load is running and no delayed step change is pending.
            if (this.state != 1 || this.delayed) {
                return;
            }
            final AdMediatorZoneResponseItem nextZone = this.nextZone(b);
            if (nextZone == null) {
                return;
            }
            // When the current eCPM is already above the item's baseEcpm, the item is skipped
            // without a delay at the end of a list.
            if (this.getCurrentEcpm() > nextZone.baseEcpm) {
                this.loadNext(false);
                return;
            }
            // Items with an empty spaceId, and the placement that failed its first show, are
            // skipped.
            if (nextZone.spaceId.equals("") || nextZone.placementId.equals(this.lastZoneId)) {
                this.loadNext(true);
                return;
            }
            // Item limits are checked with true during steps 2 and 3, and with false otherwise.
            if (!AdUtils.checkItemLimits(nextZone, this.waterfallStep == 2 || this.waterfallStep == 3)) {
                nextZone.toString();
                this.loadNext(true);
                return;
            }
            // The item is tagged with this instance and counted as active before the request, so a
            // synchronous callback already finds it counted.
            nextZone.extra = this.instanceId;
            ++this.activeRequests;
            nextZone.waterfallLog.requested = true;
            nextZone.waterfallLog.requestedAt = System.currentTimeMillis();
            // The request interval stays 0 until a request has been accepted during this load.
            if (MediatorManager.getInstance().requestAd(nextZone, new WeakReference<Activity>(AdMediator.getInstance().getActivity()), new AdShowListener(nextZone, this.zoneTimeout, this.instanceId + "_" + this.requestCount, this.instanceId, (this.zoneResponse != null && this.biddingEnabled) ? this.zoneResponse.requestInterval : 0L) {
                @Override
                public void onPlayed(final VideoAdapterBase videoAdapterBase, final long n) {
                    if (videoAdapterBase != null && videoAdapterBase.zoneResponseItem != null) {
                        // The active flag makes sure each listener decrements activeRequests at
                        // most once.
                        if (this.active) {
                            AdMediatorInterstitial.this.activeRequests--;
                        }
                        this.active = false;
                        videoAdapterBase.zoneResponseItem.toString();
                        String.valueOf(AdMediatorInterstitial.this.instanceId);
                        // The listener's hash code becomes the cache key for this filled ad.
                        AdMediatorInterstitial.onAdCached(AdMediatorInterstitial.this, videoAdapterBase, String.valueOf(this.hashCode()), n);
                    }
                }
                
                @Override
                public void onFailed(final AdMediatorZoneResponseItem adMediatorZoneResponseItem, final int n) {
                    // A failure with code 7 leaves the active count as it is.
                    if (this.active && n != 7) {
                        --AdMediatorInterstitial.this.activeRequests;
                    }
                    if (adMediatorZoneResponseItem == null) {
                        return;
                    }
                    adMediatorZoneResponseItem.waterfallLog.isFilled = false;
                    adMediatorZoneResponseItem.toString();
                    String.valueOf(AdMediatorInterstitial.this.instanceId);
                    String.valueOf(AdMediatorInterstitial.this.state);
                    // A stopped listener ends here, without touching the waterfall.
                    if (this.stopped) {
                        return;
                    }
                    super.onFailed(adMediatorZoneResponseItem, n);
                    // A failure for the placement that is already loaded or shown is handled as a
                    // dismissal rather than a waterfall step.
                    if ((AdMediatorInterstitial.this.state == 2 || AdMediatorInterstitial.this.state == 3 || AdMediatorInterstitial.this.state == 4) && AdMediatorInterstitial.this.currentZone != null && AdMediatorInterstitial.this.currentZone.placementId.equals(adMediatorZoneResponseItem.placementId)) {
                        AdMediatorInterstitial.onZoneDismissed(AdMediatorInterstitial.this, adMediatorZoneResponseItem);
                        return;
                    }
                    // Code 2 failures in steps 2 and 5 are queued for the retry steps 3 and 6.
                    if (n == 2 && (AdMediatorInterstitial.this.waterfallStep == 2 || AdMediatorInterstitial.this.waterfallStep == 5)) {
                        adMediatorZoneResponseItem.toString();
                        synchronized (AdMediatorInterstitial.this.retryQueue) {
                            AdMediatorInterstitial.this.retryQueue.add(adMediatorZoneResponseItem);
                        }
                    }
                    AdMediatorInterstitial.this.loadNext(true);
                }
                
                @Override
                public void onLoaded(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
                    AdMediatorInterstitial.onZoneShown(AdMediatorInterstitial.this, adMediatorZoneResponseItem);
                }
                
                @Override
                public void onStart() {
                    AdMediatorInterstitial.onZoneExpired(AdMediatorInterstitial.this, this.item);
                }
                
                @Override
                public void onClosed(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
                    AdMediatorInterstitial.onZoneRewarded(AdMediatorInterstitial.this);
                }
                
                @Override
                public void onClicked(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {
                    AdMediatorInterstitial.onZoneDismissed(AdMediatorInterstitial.this, adMediatorZoneResponseItem);
                }
            })) {
                // Once a request is accepted, later requests of this load carry the zone's
                // requestInterval.
                this.biddingEnabled = true;
            }
        }
        catch (Exception ex) {
            // An exception while handling an item moves on to the next one.
            this.loadNext(true);
            ex.printStackTrace();
        }
    }

    static void onAdCached(final AdMediatorInterstitial adMediatorInterstitial, final VideoAdapterBase videoAdapterBase, final String pendingKey, final long pendingDelay) {
        videoAdapterBase.zoneResponseItem.waterfallLog.isFilled = true;
        videoAdapterBase.zoneResponseItem.waterfallLog.filledAt = System.currentTimeMillis();
        // In bid mode the filled ad goes to AdCache; if the cache refuses it, it is released and
        // destroyed. Otherwise the key and delay are kept for loadAd's onShow.
        if (adMediatorInterstitial.isBidMode()) {
            if (!AdCache.getInstance().store(pendingKey, pendingDelay, videoAdapterBase)) {
                MediatorManager.getInstance().releaseSingleton(videoAdapterBase);
                videoAdapterBase.destroy();
            }
        }
        else {
            adMediatorInterstitial.pendingKey = pendingKey;
            adMediatorInterstitial.pendingDelay = pendingDelay;
            adMediatorInterstitial.loadWithListener(videoAdapterBase, new InterstitialWinListener(adMediatorInterstitial, pendingKey, pendingDelay));
        }
    }

    @Override
    void loadAd(final AdInstanceBase adInstanceBase, final AdInstanceBase adInstanceBase2) {
        // Only an instance with a zone item is loaded. The second instance is the one passed to
        // onAdLoaded when onShow fires, together with pendingKey and pendingDelay.
        if (adInstanceBase != null && adInstanceBase.getZoneResponseItem() != null) {
            ((VideoAdapterBase)adInstanceBase).load(adInstanceBase.getZoneResponseItem(), null, new AdStateListener() {
                @Override
                public void onShow(final VideoAdapterBase videoAdapterBase) {
                    AdManager.getInstance().track(videoAdapterBase);
                    AdManager.getInstance().record((AdInstance)videoAdapterBase, 0.0, 1);
                    AdEventDispatcher.getInstance().logItem(16, videoAdapterBase.getZoneResponseItem());
                    AdEventDispatcher.getInstance().notifyItem(5, videoAdapterBase.zoneResponseItem);
                    if (adInstanceBase2 != null) {
                        AdMediatorInterstitial.onAdLoaded(AdMediatorInterstitial.this, (VideoAdapterBase)adInstanceBase2, AdMediatorInterstitial.this.pendingKey, AdMediatorInterstitial.this.pendingDelay);
                    }
                    else {
                        AdMediatorInterstitial.this.onShowFailed();
                    }
                }
                
                @Override
                public void onReward(final VideoAdapterBase videoAdapterBase) {
                    AdManager.getInstance().track(videoAdapterBase);
                    AdMediatorInterstitial.onZoneDismissed(AdMediatorInterstitial.this, videoAdapterBase.zoneResponseItem);
                }
                
                @Override
                public void onFail(final VideoAdapterBase videoAdapterBase) {
                    // The int cast truncates, so a price of 2.7 gives an ecpm of 2. priceFloor is
                    // price times 100 divided by bidScore; for example, 2.5 with a bidScore of 50
                    // gives 5.0.
                    videoAdapterBase.zoneResponseItem.ecpm = (int)((AdInstance)videoAdapterBase).getBiddingPrice();
                    videoAdapterBase.zoneResponseItem.priceFloor = ((AdInstance)videoAdapterBase).getBiddingPrice() * 100.0 / videoAdapterBase.zoneResponseItem.bidScore;
                    videoAdapterBase.zoneResponseItem.waterfallLog.isFilled = true;
                    videoAdapterBase.zoneResponseItem.waterfallLog.filledAt = System.currentTimeMillis();
                    AdEventDispatcher.getInstance().notifyItem(3, videoAdapterBase.zoneResponseItem);
                    // A null key with expiry 0 makes onAdLoaded take its expiry from
                    // AdCache.computeExpiry.
                    AdMediatorInterstitial.onAdLoaded(AdMediatorInterstitial.this, videoAdapterBase, null, 0L);
                }
                
                @Override
                public void onExpire(final VideoAdapterBase videoAdapterBase) {
                    AdMediatorInterstitial.onZoneShown(AdMediatorInterstitial.this, videoAdapterBase.zoneResponseItem);
                }
                
                @Override
                public void onClose(final VideoAdapterBase videoAdapterBase) {
                    AdManager.getInstance().track(videoAdapterBase);
                    AdMediatorInterstitial.onZoneExpired(AdMediatorInterstitial.this, AdMediatorInterstitial.this.currentZone);
                }
                
                @Override
                public void onClick(final VideoAdapterBase videoAdapterBase) {
                    AdMediatorInterstitial.onZoneRewarded(AdMediatorInterstitial.this);
                }
            });
        }
    }
}
