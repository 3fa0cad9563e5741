/*
 * Schedules interstitial loads through network adapters and sends each adapter outcome back to the
 * waiting listener on the main thread. requestAd first serves an unexpired cached response.
 * Otherwise it checks a per-network request cap, the network's issue code and a singleton key,
 * then posts a LoadTask after the listener's fetch delay. Adapter callbacks come in through the
 * static dispatch methods, which free the singleton key and post a task that finds the listener
 * with findListener. A background thread sweeps the shared static listener list and fails pending
 * requests past their expiry with code 7.
 */
package com.jaltanex.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;
import com.jaltanex.mediation.model.AdMediatorCachedAd;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.networks.AdmobVideoAdapter;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class InterstitialMediator {
    public static final Object instanceLock;
    /**
     * Guards activeKeys in reserveKey and releaseKey.
     */
    public static final Object keyLock;
    /**
     * Shared by all callers; the background thread iterates and prunes it only while synchronized
     * on the list itself.
     */
    public static final ArrayList<AdMediatorBaseListener> listeners;
    public static InterstitialMediator instance;
    /**
     * Started once by getInstance; the loop never resets it to null, so a thread ended by an
     * exception is not started again.
     */
    public static Thread thread;
    /**
     * Every listener callback is posted here, so listener code runs on the main looper.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Singleton keys of adapters now loading; another adapter with the same key is refused with
     * error 4 until releaseKey removes it.
     */
    public ArrayList<String> activeKeys = new ArrayList<>();
    /**
     * Maps the key a cached ad was stored under to the key of the request that took it, so late
     * callbacks for the old key reach the new listener.
     */
    public HashMap<String, String> redirects = new HashMap<>();
    /**
     * Listener per placement key; requestAd uses the listener's hashCode as a string for the key.
     */
    public HashMap<String, AdMediatorBaseListener> listenerMap = new HashMap<>();
    /**
     * Requests issued per network name plus listener placement id, counted only when the config
     * sets a positive cap.
     */
    public ConcurrentHashMap<String, Integer> requestCounts = new ConcurrentHashMap<>();

    static {
        instanceLock = new Object();
        keyLock = new Object();
        listeners = new ArrayList<>();
    }

    /**
     * Lazily creates the singleton with double-checked locking and starts the sweep thread on the
     * first call.
     */
    public static InterstitialMediator getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new InterstitialMediator();
                }
            }
        }
        if (thread == null) {
            thread = new Thread(() -> {
                Thread.currentThread().setName("MediatorThread");
                // 10 is Process.THREAD_PRIORITY_BACKGROUND.
                Process.setThreadPriority(10);

                long lastCheck = 0L;
                int iCount = 100;
                while (true) {
                    iCount++;
                    int i = 0;
                    try {
                        if (iCount >= 100) {
                            if (System.currentTimeMillis() - lastCheck < 10000L) {
                                synchronized (getListeners()) {
                                    getListeners();
                                }
                            }
                            lastCheck = System.currentTimeMillis();
                            iCount = 0;
                        }
                        synchronized (getListeners()) {
                            long nextCheck = 20000L;
                            Iterator<AdMediatorBaseListener> it = getListeners().iterator();
                            // Drops disabled, failed or skipped listeners before the expiry scan,
                            // so only live requests are examined.
                            while (it.hasNext()) {
                                AdMediatorBaseListener next = it.next();
                                if (next.enabled && !next.failed && !next.skipped) {
                                    continue;
                                }
                                it.remove();
                            }
                            // expired pending requests get error 7, the rest give the next wake-up delay
                            for (; i < getListeners().size(); i++) {
                                if (getListeners().get(i).enabled && !getListeners().get(i).failed && getListeners().get(i).expiryTime < System.currentTimeMillis()) {
                                    getListeners().get(i).onError(getListeners().get(i).zoneItem, 7);
                                } else {
                                    // The result is expiry plus 10 ms minus now: an expiry 5000 ms
                                    // ahead gives 5010, which replaces the starting 20000 because
                                    // it is positive and smaller.
                                    long remaining = getListeners().get(i).expiryTime + 10L - System.currentTimeMillis();
                                    if (remaining > 0L && remaining < nextCheck) {
                                        nextCheck = remaining;
                                    }
                                }
                            }
                            if (getListeners().size() <= 0) {
                                getListeners();
                            } else {
                                String.valueOf(nextCheck);
                                getListeners();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            });
            thread.setName("MediatorInterstitialThread");
            thread.start();
        }
        return instance;
    }

    public static ArrayList<AdMediatorBaseListener> getListeners() {
        return listeners;
    }

    public static void dispatchFailure(InterstitialMediator mediator, VideoAdapterBase adapter, String key) {
        mediator.handleLoadFailure(adapter, key);
    }

    /**
     * Frees the adapter's singleton key before posting, so another request can reserve it while
     * the loaded notice is still queued.
     */
    public static void dispatchShown(InterstitialMediator mediator, VideoAdapterBase adapter, String key) {
        mediator.releaseKey(adapter);
        mediator.mainHandler.post(new LoadedDispatchTask(mediator, key, adapter));
    }

    /**
     * Same key release as the shown path; ConsumeTask then removes the listener entry itself.
     */
    public static void dispatchReady(InterstitialMediator mediator, VideoAdapterBase adapter, String key) {
        mediator.releaseKey(adapter);
        mediator.mainHandler.post(new ConsumeTask(mediator, key));
    }

    public static void dispatchImpression(InterstitialMediator mediator, VideoAdapterBase adapter, String key) {
        mediator.trackRequest(adapter, key);
    }

    public static HashMap<String, AdMediatorBaseListener> getListenerMap(InterstitialMediator mediator) {
        return mediator.listenerMap;
    }

    /**
     * Gives the key that limits concurrent loads: empty (no limit) for a null or non-singleton
     * adapter, and the network alone when one adapter serves interstitial and rewarded.
     * AdmobVideoAdapter on AdNetwork.AM with type VIDEO, and the default case, get network_type.
     * Per-placement singletons get network_type_spaceId; network X, type VIDEO, spaceId 7 gives
     * X_VIDEO_7. The AdMob check comes first, so that adapter ignores the per-placement flag.
     */
    private String buildKey(VideoAdapterBase adapter) {
        if (adapter == null) {
            return "";
        }
        try {
            if (!adapter.isSingleton) {
                return "";
            }
            if (adapter.isSingletonForIntAndRewardedBoth) {
                return adapter.zoneResponseItem.network;
            }
            if (adapter.zoneResponseItem.network.equals(AdNetwork.AM.getName()) && adapter.zoneResponseItem.type.equals("VIDEO") && (adapter instanceof AdmobVideoAdapter)) {
                return adapter.zoneResponseItem.network + "_" + adapter.zoneResponseItem.type;
            }
            if (adapter.isSingletonForPlacement) {
                return adapter.zoneResponseItem.network + "_" + adapter.zoneResponseItem.type + "_" + adapter.zoneResponseItem.spaceId;
            }
            return adapter.zoneResponseItem.network + "_" + adapter.zoneResponseItem.type;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns true only when a new load is scheduled. Every false outcome except the cache path
     * posts an error to the same key: 3 for no adapter, 4 for a busy key, 8 for a reached cap, 6
     * for an exception, or the nonzero issue code.
     */
    public boolean requestAd(AdMediatorZoneResponseItem item, WeakReference<Activity> activity, AdMediatorBaseListener adListener) {
        String placementKey = String.valueOf(adListener.hashCode());
        // Registered before anything is posted, so every task can resolve it; any old redirect
        // from this key is cleared so the new listener is not diverted.
        this.listenerMap.put(placementKey, adListener);
        this.redirects.remove(placementKey);
        AdMediatorCachedAd cachedAd = AdResponseCache.getInstance().takeResponse(item.placementId);
        if (cachedAd != null) {
            item.waterfallLog.fromCache = true;
            String network = item.network;
            String type = item.type;
            String str = cachedAd.placementKey;
            // When the cached ad was stored under another request's key, callbacks still arriving
            // for that key are redirected here.
            if (!str.equals(placementKey)) {
                this.redirects.put(str, placementKey);
            }
            VideoAdapterBase adapter = (cachedAd.getAd() == null || cachedAd.getAd() == null) ? null : (VideoAdapterBase) cachedAd.getAd();
            long expiryTime = cachedAd.expiryTime;

            // The cached adapter and its stored expiry go straight to onRequestFinished; false
            // means no load was started.
            this.mainHandler.post(new ResultDispatchTask(this, placementKey, adapter, expiryTime));
            return false;
        }
        try {
            // A cap of 0, whether from a missing config or the config itself, disables the limit.
            int requestPerWaterfall = 0;
            if (AdMediator.getInstance().getConfig() != null) {
                requestPerWaterfall = AdMediator.getInstance().getConfig().getMaxRequestPerWaterfall(item.network);
            }
            String requestKey = item.network + adListener.placementId;
            int network_value = 0;
            if (this.requestCounts != null && this.requestCounts.get(requestKey) != null) {
                network_value = this.requestCounts.get(requestKey);
            }
            // With cap 2 and one recorded request, 1 < 2 lets the load go ahead and the count
            // becomes 2; the next request gets error 8.
            if (requestPerWaterfall <= 0 || network_value < requestPerWaterfall) {
                int issueCode = AdNetworkManager.getInstance().getIssueCode(item, false);
                if (issueCode == 0) {
                    VideoAdapterBase loader = AdNetworkManager.getInstance().createAdapter(item, false);
                    if (loader == null) {
                        this.mainHandler.post(new ErrorDispatchTask(this, placementKey, item, 3));
                        return false;
                    } else if (!reserveKey(loader)) {
                        this.mainHandler.post(new ErrorDispatchTask(this, placementKey, item, 4));
                        return false;
                    } else {
                        if (requestPerWaterfall > 0) {
                            this.requestCounts.put(requestKey, network_value + 1);
                        }
                        // The load starts on the main thread after adListener.fetchTime
                        // milliseconds.
                        this.mainHandler.postDelayed(new LoadTask(this, item, placementKey, adListener, loader, activity), adListener.fetchTime);
                        return true;
                    }
                } else {
                    this.mainHandler.post(new ErrorDispatchTask(this, placementKey, item, issueCode));
                    return false;
                }
            } else {
                this.mainHandler.post(new ErrorDispatchTask(this, placementKey, item, 8));
                return false;
            }
        } catch (Exception e) {
            this.mainHandler.post(new ErrorDispatchTask(this, placementKey, item, 6));
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes through the iterator, which keeps HashMap iteration valid. A listener with a null
     * placementType throws, and the catch then ends the scan with later entries kept.
     */
    public void removeListenersByTag(String tag) {
        Iterator<String> iterator = this.listenerMap.keySet().iterator();
        try {
            while (iterator.hasNext()) {
                AdMediatorBaseListener listener = this.listenerMap.get(iterator.next());
                if (listener != null && listener.placementType.equals(tag)) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs event 3 and posts the adapter's result with expiry 0, where the cache path passes the
     * stored expiry. The singleton key stays reserved unless no listener resolves.
     */
    private void trackRequest(VideoAdapterBase adapter, String key) {
        EventLogger.getInstance().log(3, adapter.zoneResponseItem);
        DebugLog.logInfo("NFFC*" + adapter.zoneResponseItem.zoneId + "*" + adapter.zoneResponseItem.placementId);
        mainHandler.post(new ResultDispatchTask(this, key, adapter, 0L));
    }

    public static void dispatchError(InterstitialMediator mediator, AdMediatorZoneResponseItem item, String key, int errorCode) {
        mediator.mainHandler.post(new ErrorDispatchTask(mediator, key, item, errorCode));
    }

    public static void dispatchClose(InterstitialMediator mediator, AdMediatorZoneResponseItem item, String key) {
        mediator.mainHandler.post(new CloseDispatchTask(mediator, key, item));
    }

    // follows redirects left by cached responses to the listener now waiting for them
    public static AdMediatorBaseListener findListener(InterstitialMediator mediator, String key) {
        // Stops at a self-mapping or a key with no redirect; with redirects a→b and b→c, key a
        // resolves to c's listener.
        while (mediator.redirects.containsKey(key) && !mediator.redirects.get(key).equals(key)) {
            key = mediator.redirects.get(key);
        }
        return mediator.listenerMap.get(key);
    }

    /**
     * An empty key is never added by reserveKey, so removing it leaves the list unchanged.
     */
    public void releaseKey(VideoAdapterBase adapter) {
        synchronized (keyLock) {
            activeKeys.remove(buildKey(adapter));
        }
    }

    /**
     * AdResponseCache calls this when it takes over an adapter for caching.
     */
    public void removeListener(String key) {
        listenerMap.remove(key);
    }

    public static void dispatchAvailable(InterstitialMediator mediator, AdMediatorZoneResponseItem item, String key) {
        mediator.mainHandler.post(new ItemDispatchTask(mediator, key, item));
    }

    /**
     * Frees the key and logs event 5 at once, then on the main thread reports error 5 and drops
     * the listener entry even when none resolved.
     */
    private void handleLoadFailure(VideoAdapterBase adapter, String key) {
        DebugLog.logWarning("NFFC*" + adapter.zoneResponseItem.zoneId + "*" + adapter.zoneResponseItem.placementId);
        releaseKey(adapter);
        EventLogger.getInstance().log(5, adapter.zoneResponseItem);
        mainHandler.post(() -> {
            AdMediatorBaseListener listener = findListener(this, key);
            if (listener != null) {
                listener.onError(adapter.zoneResponseItem, 5);
            }
            getListenerMap(this).remove(key);
        });
    }

    /**
     * Check and add happen under one lock, so two concurrent requests cannot both reserve the same
     * key.
     */
    private boolean reserveKey(VideoAdapterBase loader) {
        String identifier = buildKey(loader);
        if (identifier.equals("")) {
            return true;
        }
        synchronized (keyLock) {
            if (activeKeys.contains(identifier)) {
                String str = loader.zoneResponseItem.network;
                String str2 = loader.zoneResponseItem.type;
                return false;
            }
            activeKeys.add(identifier);
            return true;
        }
    }
}
