/*
 * Runs video ad requests for listeners: requestAd either replays a cached ad or creates an
 * adapter, enforces a per-network request limit and one-at-a-time singleton keys, and schedules a
 * LoadTask on the main thread. Adapter results come back through the static dispatch methods,
 * which update counters, log events, release singleton keys and post notify tasks to the
 * main-thread handler. Each notify task resolves its listener through findListener, whose alias
 * map lets a cached ad requested under one listener key reach the listener that later took it. A
 * background thread, started by the first getInstance call, watches pendingListeners and fails
 * loads whose deadline has passed.
 */
package com.jaltanex.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdShowListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.CachedAd;
import com.jaltanex.mediation.networks.AdmobVideoAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class MediatorManager {
    private static MediatorManager instance;
    private static Thread mediatorThread;
    /**
     * Shared with LoadTask, which adds armed listeners; the list is also the monitor the watch
     * thread waits on and LoadTask notifies.
     */
    static final ArrayList<AdShowListener> pendingListeners = new ArrayList<>();
    
    private static final Object instanceLock = new Object();
    private static final Object shownLock = new Object();

    /**
     * Bound to the main looper, so every notify task and LoadTask runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Singleton keys currently held by loading or loaded adapters; guarded by shownLock.
     */
    private ArrayList<String> shownKeys = new ArrayList<>();
    /**
     * Maps an old listener key to the key of the listener that took over its cached ad.
     */
    private HashMap<String, String> aliasKeys = new HashMap<>();
    /**
     * Listener keys are the decimal hashCode of each AdShowListener, as set in requestAd.
     */
    HashMap<String, AdShowListener> listeners = new HashMap<>();
    /**
     * Requests made so far per network plus listener placement id, counted only for networks with
     * a positive limit.
     */
    ConcurrentHashMap<String, Integer> requestCounts = new ConcurrentHashMap<>();

    public static MediatorManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new MediatorManager();
                }
            }
        }
        
        // Separate lock block so the watch thread is created once even when the instance already
        // existed.
        synchronized (instanceLock) {
        if (mediatorThread == null) {
            // Watches pending loads and fails those whose deadline has passed.
            mediatorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("MediatorThread");
                    android.os.Process.setThreadPriority(10);
                    long lastSleepTime = 0L;
                    int loopCycle = 100;

                    // Each pass prunes dead listeners, fails overdue ones and then waits until the
                    // earliest remaining deadline.
                    while (true) {
                        loopCycle++;
                        try {
                            // loopCycle starts at 100 so the first pass enters here; the 10 s wait
                            // is skipped because lastSleepTime is 0. After that, every 100 passes
                            // that took under 10 s in total add a wait of up to 10 s, bounding how
                            // fast the loop can spin.
                            if (loopCycle >= 100) {
                                if (System.currentTimeMillis() - lastSleepTime < 10000L) {
                                    synchronized (pendingListeners) {
                                        pendingListeners.wait(10000L);
                                    }
                                }
                                lastSleepTime = System.currentTimeMillis();
                                loopCycle = 0;
                            }
                            
                            synchronized (pendingListeners) {
                                long sleepIntervalInMsecs = 20000L;
                                Iterator<AdShowListener> it = pendingListeners.iterator();
                                while (it.hasNext()) {
                                    AdShowListener listener = it.next();
                                    // A listener is dropped from watching once it is inactive,
                                    // stopped or closed.
                                    if (!listener.active || listener.stopped || listener.closed) {
                                        it.remove();
                                    }
                                }

                                for (int i = 0; i < pendingListeners.size(); i++) {
                                    // An active, unstopped listener past its deadline is failed
                                    // with code 7, called directly on this thread while the list
                                    // is locked.
                                    if (pendingListeners.get(i).active && !pendingListeners.get(i).stopped && pendingListeners.get(i).elapsed < System.currentTimeMillis()) {
                                        pendingListeners.get(i).onFailed(pendingListeners.get(i).item, 7);
                                    } else {
                                        // Waits until 10 ms after the nearest future deadline,
                                        // capped at 20000 ms; e.g. deadlines 3000 ms and 8000 ms
                                        // away give a 3010 ms wait.
                                        long timeToWait = (pendingListeners.get(i).elapsed + 10L) - System.currentTimeMillis();
                                        if (timeToWait > 0 && timeToWait < sleepIntervalInMsecs) {
                                            sleepIntervalInMsecs = timeToWait;
                                        }
                                    }
                                }
                                
                                if (pendingListeners.size() <= 0) {
                                    // An empty list waits with no timeout until LoadTask adds a
                                    // listener and notifies.
                                    pendingListeners.wait();
                                } else {
                                    String.valueOf(sleepIntervalInMsecs);
                                    pendingListeners.wait(sleepIntervalInMsecs);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            });
            // This name is set before start; the thread's run then renames itself, so it runs as
            // "MediatorThread".
            mediatorThread.setName("MediatorInterstitialThread");
            mediatorThread.start();
        }
        }
        
        return instance;
    }

    /**
     * Returns true for unrestricted adapters without locking; otherwise claims the key and returns
     * false if another adapter already holds it.
     */
    private boolean tryAcquireSingleton(VideoAdapterBase adapter) {
        String key = singletonKey(adapter);
        if (key.equals("")) {
            return true;
        }
        synchronized (shownLock) {
            if (shownKeys.contains(key)) {
                String network = adapter.zoneResponseItem.network;
                return false;
            }
            shownKeys.add(key);
            return true;
        }
    }

   /**
    * Removing a key that is not held, or the empty key, changes nothing.
    */
   protected void releaseSingleton(VideoAdapterBase adapter) {
        synchronized (shownLock) {
            shownKeys.remove(singletonKey(adapter));
        }
    }

    // Key under which only one adapter instance may load at a time; empty when unrestricted.
    private String singletonKey(VideoAdapterBase adapter) {
        // Precedence: not singleton gives ""; singleton for both interstitial and rewarded gives
        // the network alone; the platform video adapter gives network_type; placement-level
        // singletons add the space id; all others give network_type. A failure while reading
        // fields also gives "".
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
            if (adapter.zoneResponseItem.network.equals(AdNetwork.AM.getKey()) && adapter.zoneResponseItem.type.equals("VIDEO") && (adapter instanceof AdmobVideoAdapter)) {
                return adapter.zoneResponseItem.network + "_" + adapter.zoneResponseItem.type;
            } else if (adapter.isSingletonForPlacement) {
                return adapter.zoneResponseItem.network + "_" + adapter.zoneResponseItem.type + "_" + adapter.zoneResponseItem.spaceId;
            } else {
                return adapter.zoneResponseItem.network + "_" + adapter.zoneResponseItem.type;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return "";
    }

    /**
     * Every dispatch posts its notify task to the main-thread handler, so listeners are called
     * there rather than on the adapter's thread.
     */
    static void dispatchFailed(MediatorManager mediatorManager, AdMediatorZoneResponseItem item, String listenerKey, int code) {
        mediatorManager.handler.post(new ErrorNotifyTask(mediatorManager, listenerKey, item, code));
    }

    static void dispatchClosed(MediatorManager interstitialManager, AdMediatorZoneResponseItem item, String listenerKey) {
        interstitialManager.handler.post(new ClosedNotifyTask(interstitialManager, listenerKey, item));
    }

    static void dispatchLoaded(MediatorManager interstitialManager, AdMediatorZoneResponseItem item, String listenerKey) {
        interstitialManager.handler.post(new LoadedNotifyTask(interstitialManager, listenerKey, item));
    }

    /**
     * Keeps the singleton key held, since the loaded ad is still in use; it is released later by
     * no-fill, bid-win, expiry or a WinNotifyTask with no listener.
     */
    static void dispatchWaterfallWin(MediatorManager interstitialManager, VideoAdapterBase adapter, String listenerKey) {
        interstitialManager.getClass();
        AdEventDispatcher.getInstance().logEvent(3, adapter.zoneResponseItem);
        AdUtils.resetZoneCounter("NFFC*" + adapter.zoneResponseItem.zoneId + "*" + adapter.zoneResponseItem.placementId);
        interstitialManager.handler.post(new WinNotifyTask(interstitialManager, listenerKey, adapter, 0));
    }

    /**
     * Releases the key before posting, so a new request for the same network can start at once.
     */
    static void dispatchNoFill(MediatorManager interstitialManager, VideoAdapterBase adapter, String listenerKey) {
        interstitialManager.releaseSingleton(adapter);
        interstitialManager.handler.post(new NoFillNotifyTask(interstitialManager, listenerKey, adapter));
    }

    /**
     * Counter update, release, event 5 and notification run in this order on the caller's thread,
     * and only the notification is posted.
     */
    static void dispatchBidWin(MediatorManager interstitialManager, VideoAdapterBase adapter, String listenerKey) {
        interstitialManager.getClass();
        AdUtils.updateCounters("NFFC*" + adapter.zoneResponseItem.zoneId + "*" + adapter.zoneResponseItem.placementId);
        interstitialManager.releaseSingleton(adapter);
        AdEventDispatcher.getInstance().logEvent(5, adapter.zoneResponseItem);
        interstitialManager.handler.post(new BidWinNotifyTask(interstitialManager, listenerKey, adapter));
    }

    static void dispatchExpired(MediatorManager interstitialManager, VideoAdapterBase adapter, String listenerKey) {
        interstitialManager.releaseSingleton(adapter);
        interstitialManager.handler.post(new ExpiredNotifyTask(interstitialManager, listenerKey));
    }

    /**
     * Returns true only when a LoadTask has been scheduled; every other outcome posts a notify
     * task and returns false. Errors posted here use launchStatus, 3 for no adapter, 4 for a held
     * singleton key, 8 for the request limit and 6 for any exception.
     */
    boolean requestAd(AdMediatorZoneResponseItem item, WeakReference<Activity> weakReference, AdShowListener adShowListener) {
        VideoAdapterBase adapter;
        int maxRequestPerWaterfall;
        String listenerKey = String.valueOf(adShowListener.hashCode());
        this.listeners.put(listenerKey, adShowListener);
        // The new registration owns this key, so any old alias that redirected it elsewhere is
        // dropped.
        this.aliasKeys.remove(listenerKey);

        // take removes the entry, so a cached ad is given to one request only.
        CachedAd cached = AdCache.getInstance().take(item.placementId);
        if (cached != null) {
            item.waterfallLog.isCached = true;

            // Later callbacks addressed to the key that stored the ad are redirected to this
            // listener through findListener.
            if (!cached.placement.equals(listenerKey)) {
                this.aliasKeys.put(cached.placement, listenerKey);
            }

            if (cached.getAd() == null || cached.getAd() == null) {
                adapter = null;
            } else {
                adapter = (VideoAdapterBase) cached.getAd();
            }

            // Passes the cache expiry as the timeout, where a fresh load's win carries 0.
            this.handler.post(new WinNotifyTask(this, listenerKey, adapter, cached.expiresAt));
            return false;
        }

        int requestCount = 0;
        try {
            if (AdMediator.getInstance().getConfig() != null) {
                maxRequestPerWaterfall = AdMediator.getInstance().getConfig().getMaxRequestPerWaterfall(item.network);
            } else {
                // Without a config there is no limit: 0 disables both the count check and the
                // count update.
                maxRequestPerWaterfall = 0;
            }
            // Key is the network and the listener's placement id joined with no separator.
            String countKey = item.network + adShowListener.placementId;
            if (maxRequestPerWaterfall > 0 && this.requestCounts != null && this.requestCounts.get(countKey) != null) {
                requestCount = this.requestCounts.get(countKey).intValue();
            }
            // Example: a limit of 2 with 2 requests already counted fails with code 8, while a
            // limit of 0 always passes.
            if (maxRequestPerWaterfall <= 0 || requestCount < maxRequestPerWaterfall) {
                int launchStatus = AdapterManager.getInstance().getLaunchStatus(item, false, false);
                if (launchStatus != 0) {
                    this.handler.post(new ErrorNotifyTask(this, listenerKey, item, launchStatus));
                    return false;
                }
                VideoAdapterBase createVideoAdapter = AdapterManager.getInstance().createVideoAdapter(item, false, false);
                if (createVideoAdapter == null) {
                    this.handler.post(new ErrorNotifyTask(this, listenerKey, item, 3));
                    return false;
                } else if (!tryAcquireSingleton(createVideoAdapter)) {
                    this.handler.post(new ErrorNotifyTask(this, listenerKey, item, 4));
                    return false;
                } else {
                    if (maxRequestPerWaterfall > 0) {
                        this.requestCounts.put(countKey, Integer.valueOf(requestCount + 1));
                    }
                    // The listener's startedAt is used as the post delay in milliseconds.
                    this.handler.postDelayed(new LoadTask(this, item, listenerKey, adShowListener, createVideoAdapter, weakReference), adShowListener.startedAt);
                    return true;
                }
            } else {
                this.handler.post(new ErrorNotifyTask(this, listenerKey, item, 8));
                return false;
            }
        } catch (Exception e) {
            this.handler.post(new ErrorNotifyTask(this, listenerKey, item, 6));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops every listener whose adType equals str, going through the iterator so removal during
     * the walk is allowed.
     */
    void removeListeners(String str) {
        Iterator<String> it = this.listeners.keySet().iterator();
        try {
            while (it.hasNext()) {
                String next = it.next();
                AdShowListener adShowListener = this.listeners.get(next);
                if (adShowListener != null && adShowListener.adType.equals(str)) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * str is the listener key, the decimal hashCode from requestAd; aliases pointing to it stay in
     * place.
     */
    public void removeListener(String str) {
        this.listeners.remove(str);
    }

   // Follows the alias chain to the listener that currently owns the key.
   static AdShowListener findListener(MediatorManager interstitialManager, String str) {
        // Stops at a key with no alias or one aliased to itself; with a→b and b unaliased, a
        // resolves to the listener under b.
        while (interstitialManager.aliasKeys.containsKey(str) && !interstitialManager.aliasKeys.get(str).equals(str)) {
            str = interstitialManager.aliasKeys.get(str);
        }
        return interstitialManager.listeners.get(str);
    }
}
