package com.jaltanex.mediation;

import android.app.Activity;

import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.CachedAd;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mediation session: whether it runs, the activity last resumed, and the loaded native ads it
 * keeps alive until they expire.
 */
public class LifecycleTracker {
    private static final LifecycleTracker instance = new LifecycleTracker();

    public boolean running;
    private WeakReference<Activity> currentActivity;
    private final ConcurrentHashMap<String, CachedAd> trackedAds = new ConcurrentHashMap<>();

    public static LifecycleTracker getInstance() {
        return instance;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        reset();
    }

    /**
     * Releases the tracked ads that have expired.
     */
    public void reset() {
        Iterator<Map.Entry<String, CachedAd>> it = trackedAds.entrySet().iterator();
        while (it.hasNext()) {
            CachedAd cachedAd = it.next().getValue();
            if (!running || cachedAd.expiresAt <= System.currentTimeMillis()) {
                if (cachedAd.getAd() instanceof NativeAdapter) {
                    ((NativeAdapter) cachedAd.getAd()).destroy();
                }
                it.remove();
            }
        }
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public String keyFor(AdMediatorZoneResponseItem item) {
        return item == null ? "" : item.zoneId + "*" + item.placementId;
    }

    public void track(String key, CachedAd cachedAd) {
        trackedAds.put(key, cachedAd);
    }
}
