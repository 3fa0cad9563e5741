/*
 * Checks the native proxy's health at a fixed interval on one background thread. Each check calls
 * CProxyJNI.checkSafe; on a failing code it first refreshes the listener, reapplies the proxy
 * setting with the encoded port and checks once more, and only if that also fails does it stop the
 * schedule, disable the router, restart the proxy asynchronously and reschedule through start2.
 * The onSuccess callback runs on the first healthy result of a schedule. running, future and
 * paused are changed only inside synchronized methods, and pause makes later start2 calls do
 * nothing.
 */
package com.mireto.sdk;

import android.os.HandlerThread;

import com.mireto.cproxy.CProxyJNI;

import java.net.Proxy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Check health of proxy listener at regular intervals.
 * If the proxy is unhealthy, refresh its listener and restart it.
 */
public class HealthChecker {
    private CProxyJNI proxy = null;
    private ScheduledExecutorService executor = null;
    private ProxyRouter statusListener = null;
    /**
     * Values of zero or less are replaced by 3000 ms.
     */
    private int intervalMillis = 0;
    private ScheduledFuture<?> future = null;
    private boolean running = false;
    private boolean paused = false;

    public HealthChecker(int intervalMillis, CProxyJNI proxy, ProxyRouter statusListener) {
        this.proxy = proxy;
        this.statusListener = statusListener;
        if (intervalMillis <= 0) {
            this.intervalMillis = 3000;  // Default
        } else {
            this.intervalMillis = intervalMillis;
        }
    }

    public final synchronized void stop() {
        if (running) {
            if (future != null) {
                // cancel(true) may interrupt a check that is in progress; clearing running lets
                // start2 schedule again.
                future.cancel(true);
            }
            running = false;
        }
    }

    /**
     * afterRestart limits the recovery to one retry: scheduled runs pass false and the retry
     * passes true.
     */
    private void check(final boolean afterRestart, final Runnable onSuccess) {
        try {
            int status = CProxyJNI.checkSafe();

            // Code 0 means healthy; codes 5 and 3 stop the check; any other code triggers a restart.
            if (status != 0 && status != 5 && status != 3) {
                if (!afterRestart) {    // Only do this once
                    // Proxy unreachable. Try to re-enable the listener
                    if (CProxyJNI.libraryLoaded) {
                        // Refreshing the listener needs the native library, so it is called only
                        // once that library is loaded.
                        CProxyJNI.refreshListener();
                    }
                    int port = CProxyJNI.getPortSafe();
                    // The current port is encoded into a Proxy and applied, so traffic is sent to
                    // the listener's port after the refresh.
                    Proxy encodedPort = ProxyPortEncoder.encode(port);
                    proxy.proxySettings.setProxy(encodedPort);
                    // Try again and only then proceed to restart
                    check(true, onSuccess);
                } else {
                    // The schedule is stopped first so that no scheduled checks run while the
                    // proxy restarts.
                    stop();
                    statusListener.setEnabled(false);

                    // Async restart and restart health check wait
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // On success start2 schedules again with the same onSuccess; on
                            // failure the checker stays stopped.
                            if (proxy.startProxy()) {
                                start2(onSuccess);
                            } else {
                                stop();
                            }
                        }
                    });
                }
            } else if (status == 0 && onSuccess != null) {
                onSuccess.run();
            } else if (status != 0) {
                // Codes 5 and 3 end the schedule without a restart.
                stop();
            }
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(HealthChecker.class, e);
            CFMobileSdk.getInstance().reportEvent("CPX health check exception\nmessage: "
                    + e.getMessage(), InitMetricsStore.InitErrorType.CPX_INIT_ERROR);
            // Any exception during a check is reported and then resets the whole SDK.
            CFMobileSdk.getInstance().reset();
        }
    }

    /**
     * Clears its callback after the first run, so onSuccess is passed on at most once per schedule
     * and later runs pass null.
     */
    private final class HealthCheckTask implements Runnable {
        private Runnable task;
        HealthCheckTask(Runnable runnable) {
            task = runnable;
        }
        @Override
        public final void run() {
            HealthChecker.this.check(false, task);
            task = null;
        }
    }

    public final synchronized void start2(Runnable onSuccess) {
        // The executor is created once and then reused, so a restart schedules on the same named
        // thread.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "NMHealthChecker");
                }
            });
        }
        // While paused nothing is scheduled, though a schedule that is already running is not
        // cancelled.
        if (paused) {
            return;
        }
        if (!running) {
            // No initial delay, so the first check runs as soon as the schedule starts.
            future = executor.scheduleAtFixedRate(new HealthCheckTask(onSuccess), 0, intervalMillis, TimeUnit.MILLISECONDS);
            running = true;
        }
    }

    public final synchronized void pause() {
        paused = true;
    }
}
