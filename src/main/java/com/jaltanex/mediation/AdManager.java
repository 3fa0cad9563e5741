package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.AdInstance;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bidding bookkeeping: the adapters an interstitial has used (keyed by the item's extra, the
 * interstitial's instance id) and the auction results to send to the bidders when it is released.
 * A result with reason 0 is a win, any other reason a loss.
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    private final HashMap<String, ArrayList<VideoAdapterBase>> tracked = new HashMap<>();
    private final HashMap<AdInstance, double[]> results = new HashMap<>();

    public static AdManager getInstance() {
        return instance;
    }

    public synchronized void track(VideoAdapterBase adapter) {
        if (adapter == null || adapter.zoneResponseItem == null) {
            return;
        }
        ArrayList<VideoAdapterBase> adapters = tracked.get(adapter.zoneResponseItem.extra);
        if (adapters == null) {
            adapters = new ArrayList<>();
            tracked.put(adapter.zoneResponseItem.extra, adapters);
        }
        if (!adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    /**
     * Keeps a result to be sent when the adapter's interstitial is cleared.
     */
    public synchronized void record(AdInstance instance, double price, int reason) {
        if (instance != null) {
            results.put(instance, new double[]{price, reason});
        }
    }

    public void reportResult(AdInstance instance, double price, int reason) {
        if (instance == null) {
            return;
        }
        if (reason == 0) {
            instance.sendWinNotice(price);
        } else {
            instance.sendLossNotice(price, reason);
        }
    }

    public void clear(String instanceId) {
        ArrayList<VideoAdapterBase> adapters;
        ArrayList<double[]> pending = new ArrayList<>();
        ArrayList<AdInstance> instances = new ArrayList<>();
        synchronized (this) {
            adapters = tracked.remove(instanceId);
            if (adapters == null) {
                return;
            }
            for (VideoAdapterBase adapter : adapters) {
                if (adapter instanceof AdInstance && results.containsKey(adapter)) {
                    instances.add((AdInstance) adapter);
                    pending.add(results.remove(adapter));
                }
            }
        }
        for (int i = 0; i < instances.size(); i++) {
            reportResult(instances.get(i), pending.get(i)[0], (int) pending.get(i)[1]);
        }
    }
}
