/*
 * Base store that keeps metrics in memory, saves them to a cache file with Java serialization and
 * sends them with MetricsSender on a single-thread executor. loadFromDisk creates the executor,
 * merges any saved metrics and sends them; recordMetric adds one metric and saves. sendMetrics
 * drains the list into a payload; on success the now-shorter list is saved, and on failure the
 * drained metrics are merged back and saved for the next try. The disabled flag stops loading,
 * saving and sending, and disabledPermanently keeps it set.
 */
package com.mireto.sdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for collecting stats and sending them to server.
 * Metrics are persisted to a file in the cache directory.
 * Stored metric subclasses can implement custom grouping mechanisms to avoid duplicates.
 */
public class MetricsStore {

    /**
     * Changed under the instance lock in addMetric, mergeMetrics and drainMetrics, and serialized
     * under the same lock.
     */
    protected final ArrayList<Metric> metrics = new ArrayList<>();
    /**
     * Created in loadFromDisk or sendMetrics; until then saveToDisk does nothing.
     */
    protected ExecutorService executor = null;
    protected boolean disabled = false;
    protected boolean disabledPermanently = false;
    protected final Context context;
    protected final String apiKey;
    protected final String fileName;
    protected final String jsonKey;
    protected final MetricsSender.MetricType type;
    protected final int maxSize;

    public MetricsStore(Context context, String key, String filename, String metricsKey, int size, MetricsSender.MetricType type) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid filename (" + filename + ")  or key (" + metricsKey + ")");
        }
        // Keep from getting too large
        if (size <= 0 || size > 100) {
            size = 100;
        }
        this.apiKey = key;
        this.context = context;
        this.fileName = filename;
        this.jsonKey = metricsKey;
        this.maxSize = size;
        this.type = type;
    }

    public void disable() {
        disabled = true;
        // Setting the permanent flag too means updateDisabled cannot turn the store back on.
        disabledPermanently = true;
    }

    /**
     * Merges go through addMetric, so subclass grouping and the size cap also apply to restored
     * and requeued metrics.
     */
    protected synchronized void mergeMetrics(ArrayList<Metric> stored) {
        for (Metric m : stored) {
            addMetric(m);
        }
    }

    public synchronized void addMetric(Metric metric) {
        // When the list is full, new metrics are dropped without notice.
        if (metric != null && metrics.size() < maxSize) {
            metrics.add(metric);
        }
    }

    protected final void saveToDisk() {
        if (!disabled && context != null && executor != null) {
            // Writing runs on the executor; the list is serialized while the store's lock is held
            // so concurrent adds cannot change it mid-write.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each save overwrites the file with the current unsent list, so after a
                        // successful send it holds only what remains.
                        FileOutputStream fos = new FileOutputStream(context.getCacheDir().getPath() + "/" + fileName);
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            synchronized (MetricsStore.this) {
                                oos.writeObject(metrics);
                            }
                            oos.close();
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        CFMobileSdk.getInstance().reportError(getClass(), e);
                        // If metrics can't be written to disk, send them now and disable this store.
                        sendMetrics();
                        // Metrics are sent before disabling, because sendMetrics does nothing once
                        // the store is disabled.
                        disable();
                    }
                }
            });
        }
    }

    public void updateDisabled(boolean enabled) {
        // With no permanent disable, enabled true gives disabled false and enabled false gives
        // disabled true.
        disabled = disabledPermanently || !enabled;  // never enable once permanently disabled
    }

    /**
     * Restore metrics written to file
     */
    public void loadFromDisk() {
        // A disabled store returns here without creating an executor or reading the file.
        if (disabled) return;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Load metrics synchronously
        if (context != null) {
            FileInputStream fj = null;
            ObjectInputStream ois = null;

            try {
                fj = new FileInputStream(context.getCacheDir().getPath() + "/" + fileName);
                ois = new ObjectInputStream(fj);
                Object o = ois.readObject();
                // Only a non-empty list is merged; anything else read from the file is ignored.
                if (o instanceof ArrayList && ((ArrayList) o).size() > 0) {
                    mergeMetrics((ArrayList)o);
                }
                fj.close();
                ois.close();
            } catch (Exception e) {
                try {
                    if (fj != null) {
                        fj.close();
                    }
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException ignored) {}
                // A missing file is the normal first-run case; any other read error is reported
                // and disables the store until updateDisabled is called.
                if (!(e instanceof FileNotFoundException)) {
                    CFMobileSdk.getInstance().reportError(getClass(), e);
                    disabled = true;
                }
            }
        }
        // Send metrics if any items are stored
        sendMetrics();
    }

    /**
     * Add metric to local store
     * @param metric The Metric instance to be recorded
     */
    public void recordMetric(Metric metric) {
        // The size is checked before addMetric too, so once the list is full even a subclass that
        // only counts duplicates receives nothing.
        if (metric != null && metrics.size() < maxSize) {
            addMetric(metric);
            saveToDisk();
        }
    }

    /**
     * Copying and clearing happen under one lock, so each metric is taken by only one send.
     */
    public final synchronized ArrayList<Metric> drainMetrics() {
        ArrayList<Metric> pending = new ArrayList<>();
        pending.addAll(metrics);
        metrics.clear();
        return pending;
    }

    protected final void sendMetrics() {
        if (disabled || metrics.size() <= 0) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Draining before the send means metrics recorded meanwhile are not sent twice, and a
        // failed send can return exactly these.
        final ArrayList<Metric> pending = drainMetrics();
        JSONObject payload = new JSONObject();
        try {
            if (pending.size() == 0) {
                return;
            }
            if (pending.size() == 1 && pending.get(0) != null) {
                // One metric is sent as its own JSON; with several, e.g. three exceptions, the
                // payload is {"exceptions":[...]} under jsonKey.
                payload = pending.get(0).toJson();  // Add directly as payload for single metric
            } else {
                JSONArray array = new JSONArray();
                for (Metric metric : pending) {
                    if (metric != null) {
                        JSONObject cur = metric.toJson();
                        if (cur != null) {
                            array.put(cur);
                        }
                    }
                }

                payload.put(jsonKey, array);
            }
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(getClass(), e);
            // If the payload cannot be built, the store is disabled for good, but the sender below
            // is still submitted with what was built.
            disable();
        }

        executor.submit(new MetricsSender(type, apiKey, payload, new Runnable() {
            @Override
            public void run() {
                // Write the remaining list on success to indicate metrics sent
                MetricsStore.this.saveToDisk();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Put the unsent metrics back and store them for the next attempt
                MetricsStore.this.mergeMetrics(pending);
                // Saving after the merge keeps the requeued metrics on disk in case the app stops
                // before the next send.
                MetricsStore.this.saveToDisk();
            }
        }));
    }
}
