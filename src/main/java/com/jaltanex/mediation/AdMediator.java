/*
 * Holds the process-wide ad mediation session. A lazily created singleton keeps the launch
 * configuration, forwards activity lifecycle events to the registered launch adapters, and exposes
 * user and app settings read from that configuration. Most accessors throw until launch has stored
 * a configuration, and a later launch with a non-null config is ignored. Code waiting for launch
 * completion or for a deferred user id registers one-shot observers on AdEventBus; these act when
 * the event's first element is 1 and then unregister themselves.
 */
package com.jaltanex.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.jaltanex.mediation.listener.AdMediatorLaunchListener;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ThreadPoolExecutor;

public class AdMediator {
    /**
     * Numeric error codes exposed to callers; launch itself reports 701 and 700 to its listener,
     * and neither value is among these constants.
     */
    public static final int ERR_CONNECTION = 500;
    public static final int ERR_FREQ_CAP = 300;
    public static final int ERR_FREQ_CAP_ON_SHOWN = 301;
    public static final int ERR_INCOMPATIBLE_APP_ZONE_ID = 402;
    public static final int ERR_NO_FILL = 400;
    public static final int ERR_TAG_PASSIVE = 302;
    public static final int ERR_TOO_MANY_REQUEST = 501;
    public static final int ERR_WATERFALL_EMPTY = 401;
    public static final int ERR_ZONE_FAILED_TO_SHOW = 305;
    public static final int ERR_ZONE_PASSIVE = 303;
    public static final int ERR_ZONE_TIMEOUT = 304;
    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile AdMediator instance;
    private Observer launchObserver;
    private AdMediatorLaunchListener launchListener;
    private Observer userIdObserver;
    /**
     * The literal "none" means no user id is waiting to be stored; any other value is pending
     * until the configuration is ready.
     */
    private String userId = "none";
    private AdMediatorConfig config;
    /**
     * dispatchResume sets this flag and dispatchPause clears it; it stays false until the first
     * resume.
     */
    private boolean onForeground;

    /**
     * @return AdMediator instance for usage.
     */
    public static AdMediator getInstance() {
        // The unsynchronized check skips locking once the instance exists, and the second check
        // inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AdMediator.class) {
                if (instance == null)
                    instance = new AdMediator();
            }
        }
        return instance;
    }

    /**
     * @return get the current version.
     */
    public String getVersion() {
        return "1.3.9";
    }

    void dispatchStop(Activity activity) {
        for (Map.Entry<String, LaunchAdapter> entry : AdapterManager.getInstance().launchers.entrySet())
            entry.getValue().onStop(activity);
    }

    boolean hasConfig() {
        return config != null;
    }

    long getSessionTimeout() {
        // Returns 0 before launch instead of throwing.
        return config == null ? 0 : config.getSessionTimeout();
    }

    /**
     * @return Current Activity
     */
    public Activity getActivity() {
        requireLaunched();
        return config.activity;
    }

    /**
     * @return Age of the user
     */
    public int getAge() {
        requireLaunched();
        return config.getAge();
    }

    /**
     * @return Application Context
     */
    public Application getApplication() {
        requireLaunched();
        return config.application;
    }

    /**
     * @return Configuration class
     */
    public AdMediatorConfig getConfig() {
        return config;
    }

    /**
     * @return Application Context
     */
    public Context getContext() {
        requireLaunched();
        return config.activity.getApplicationContext();
    }

    /**
     * @return Application Country
     */
    public String getCountry() {
        // Any exception from the cache store lookup yields "TR" instead of propagating.
        try {
            return CacheStore.getInstance().getCountry();
        } catch (Exception e) {
            return "TR";
        }
    }

    /**
     * @return Gender of the user
     */
    public int getGender() {
        requireLaunched();
        return config.getGender();
    }

    /**
     * @return Interests of the user
     */
    public String getInterests() {
        requireLaunched();
        return config.getInterests();
    }


    /**
     * @return userId.
     */
    public String getUserId() {
        // Before launch this returns an empty string rather than throwing; after launch the id
        // comes from the cache store, not from the pending userId field.
        if (!hasConfig())
            return "";

        return CacheStore.getInstance().getUserId();
    }

    /**
     * @return Check current state of the State is OnForeground
     */
    public boolean isOnForeGround() {
        return onForeground;
    }

    /**
     * @return Check the State of the Application is Paused or Resumed
     */
    public boolean isStopped() {
        // Reports the tracker's running flag inverted and does not require launch.
        return !LifecycleTracker.getInstance().running;
    }

    /**
     * @return Check if the user configured under child directive.
     */
    public boolean isUserChild() {
        requireLaunched();
        return config.isUserChild();
    }

    /**
     * Starts a session; most methods throw until launch has been called.
     */
    public synchronized void launch(final AdMediatorConfig config) {
        // If launch(config, listener) set a listener, it hears 701 before the exception is thrown.
        if (config == null) {
            if (launchListener != null)
                launchListener.onLaunchFailed(701);

            throw new IllegalArgumentException("AdMediator config can not be null in launch");
        }

        // A later call finds a config already stored and returns silently, even if the new config
        // differs.
        if (this.config != null)
            return;

        // The config must be assigned before getContext and getActivity below, because both call
        // requireLaunched and would otherwise throw.
        this.config = config;

        // The cache store receives the activity's application context before the config prepares
        // itself.
        CacheStore.getInstance(getContext());
        this.config.prepare();

        if (getActivity() != null && !(getActivity() instanceof Activity)) {
            if (launchListener != null)
                launchListener.onLaunchFailed(700);
            throw new IllegalArgumentException("Need a launcher activity to start");
        }

        // The tracker starts and the event dispatcher gets the context first. dispatchResume then
        // marks the app as in the foreground and records the current activity, and only after that
        // is loadConfig(false) called.
        LifecycleTracker.getInstance().start();
        AdEventDispatcher.getInstance().init(getContext());
        dispatchResume(getActivity());
        this.config.loadConfig(false);
    }

    /**
     * must call in Activity onBackPressed
     */
    public void onBackPressed(Activity activity) {
        // Adapters are asked in the map's iteration order; once one returns false, the remaining
        // adapters are not called.
        boolean ret = true;
        for (Map.Entry<String, LaunchAdapter> entry : AdapterManager.getInstance().launchers.entrySet())
            if (ret)
                ret = ret && entry.getValue().onBackPressed(activity);
    }

    /**
     * must call in Activity onDestroy, cleans resources.
     */
    public void onDestroy(Activity activity) {
        requireLaunched();
        dispatchDestroy(activity);
    }

    /**
     * should call in onPause().
     */
    public void onPause(Activity activity) {
        requireLaunched();
        dispatchPause(activity);
    }

    /**
     * must call in onResume() callback of the launcher activity.
     */
    public void onResume(Activity activity) {
        requireLaunched();
        dispatchResume(activity);
    }

    /**
     * should call in onStart().
     */
    public void onStart(Activity activity) {
        requireLaunched();
        dispatchStart(activity);
    }

    /**
     * should call in onStop().
     */
    public void onStop(Activity activity) {
        requireLaunched();
        dispatchStop(activity);
    }

    public void setGdprApplicableListener(Context context, GdprApplicableListener object) {
        // Returns without calling the listener when the context is null, and again below when the
        // listener is null.
        if (context == null)
            return;

        // An Activity is swapped for its application context before any context reaches
        // CacheStore.
        if (context instanceof Activity)
            context = context.getApplicationContext();

        if (object == null)
            return;

        // Without a cache store, CacheStore resolves the answer for this listener. A store with an
        // empty country adds the listener to its list. Otherwise the listener is answered at once
        // on the calling thread.
        if (!CacheStore.isInitialized()) {
            CacheStore.requestGdprApplicable(context, object);
        } else {
            CacheStore cacheStore = CacheStore.getInstance(context);
            if (TextUtils.isEmpty(cacheStore.getCountry()))
                cacheStore.addGdprApplicableListener(object);
            else
                object.isGdprApplicable(cacheStore.isGdprApplicable());
        }
    }

    /**
     * Sets the user id; it is stored once the configuration is ready.
     */
    public void setUserId(final String userId) {
        // A pending id already has an observer registered, so only the value it will store is
        // replaced; e.g. setUserId("a") then setUserId("b") before readiness stores "b".
        if (!this.userId.equals("none")) {
            this.userId = userId;
            return;
        }

        this.userId = userId;

        // When the config is not ready, the write is deferred to an observer that stores the
        // latest pending id once the bus reports 1, resets the sentinel and unregisters itself.
        if (!getInstance().isConfigReady()) {
            userIdObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // The bus argument must be an Object[] whose first element is an Integer, or
                    // these casts throw ClassCastException.
                    int res = (int) ((Object[]) arg)[0];
                    if (res == 1) {
                        CacheStore.getInstance().setUserId(AdMediator.this.userId);
                        AdMediator.this.userId = "none";

                        AdEventBus.getInstance().deleteObserver(userIdObserver);
                        userIdObserver = null;
                    }
                }
            };

            AdEventBus.getInstance().addObserver(userIdObserver);
        } else {
            // When the config is ready, the id is stored immediately and the field is reset to
            // "none" so the next call is treated as fresh.
            CacheStore.getInstance().setUserId(userId);
            this.userId = "none";
        }
    }

    /**
     * Stops the current running session.
     */
    public void stop() {
        // Only the tracker stops; the stored config remains, so a later launch with a non-null
        // config is still a no-op.
        requireLaunched();
        LifecycleTracker.getInstance().stop();
    }

    /**
     * Adapters hear the resume before the tracker records the activity and the foreground flag
     * turns on.
     */
    void dispatchResume(Activity activity) {
        for (Map.Entry<String, LaunchAdapter> entry : AdapterManager.getInstance().launchers.entrySet())
            entry.getValue().onResume(activity);

        LifecycleTracker tracker = LifecycleTracker.getInstance();
        tracker.setCurrentActivity(activity);
        onForeground = true;
    }

    void dispatchStart(Activity activity) {
        for (Map.Entry<String, LaunchAdapter> entry : AdapterManager.getInstance().launchers.entrySet())
            entry.getValue().onStart(activity);

        LifecycleTracker tracker = LifecycleTracker.getInstance();
        // The tracker is started on every activity start, not only at launch.
        tracker.start();
    }

    void dispatchPause(Activity activity) {
        for (Map.Entry<String, LaunchAdapter> entry : AdapterManager.getInstance().launchers.entrySet())
            entry.getValue().onPause(activity);

        LifecycleTracker.getInstance();
        onForeground = false;
    }

    /**
     * The public accessors and lifecycle methods use this guard, but the package-level dispatch
     * methods do not, so they also run before launch.
     */
    private void requireLaunched() {
        if (config == null)
            throw new IllegalStateException("AdMediator config must be launch");
    }

    boolean isConfigReady() {
        return config != null && config.isReady();
    }

    void dispatchDestroy(Activity activity) {
        for (Map.Entry<String, LaunchAdapter> entry : AdapterManager.getInstance().launchers.entrySet())
            entry.getValue().onDestroy(activity);
    }

    int getRefreshInterval() {
        // A missing config or a non-positive value falls back to 120: a config returning 0 or -5
        // gives 120, and one returning 45 gives 45.
        int ret = config == null ? 120 : config.getRefreshInterval();
        return ret > 0 ? ret : 120;
    }

    String[] getInitIds(String tracker) {
        requireLaunched();
        return config.getInitId(tracker);
    }

    String getZoneId() {
        requireLaunched();
        return config.getZoneId();
    }

    /**
     * The listener is stored before delegating to launch(config), so the 701 and 700 failure
     * callbacks inside launch reach it.
     */
    public void launch(AdMediatorConfig config, AdMediatorLaunchListener listener) {
        if (listener != null) {
            launchListener = listener;
            // A ready config can only come from an earlier launch. In that case completion is
            // reported at once on the calling thread, and launch(config) below returns early for a
            // non-null config.
            if (getInstance().isConfigReady())
                launchListener.onLaunchCompleted();
            else {
                launchObserver = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        int res = (int) ((Object[]) arg)[0];
                        if (res == 1) {
                            // The listener callback and the observer's removal both run on the
                            // launch activity's UI thread, posted from whatever thread the bus
                            // notifies on.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (launchListener != null)
                                        launchListener.onLaunchCompleted();

                                    AdEventBus.getInstance().deleteObserver(launchObserver);
                                    launchObserver = null;
                                }
                            });
                        }
                    }
                };

                AdEventBus.getInstance().addObserver(launchObserver);
            }
        }

        launch(config);
    }

    ThreadPoolExecutor getExecutor() {
        requireLaunched();
        return config.executor;
    }

    /**
     * Receives whether GDPR applies, as CacheStore reports it.
     */
    public interface GdprApplicableListener {
        void isGdprApplicable(boolean isGdprApplicable);
    }
}
