/*
 * Keeps one process-wide SDK instance that fetches or restores a proxy configuration and applies
 * it to a native proxy, a host router, SSL certificate generation and periodic refresh. initialize
 * checks the context, OS level and hibernate window, then either starts InitTask or waits for
 * connectivity. InitTask receives a cached config or fetches a new one. It stores and caches the
 * config, then calls configureProxy, startSession, setupRoutingAndVPN, the health check,
 * monitoring and updateCertificates in that order, and sets initialized last. The flags
 * initialized, authenticated and wasReset are shared between these methods and reset, which
 * InitTask also calls whenever a run ends early. initialize must run first because every later
 * step reads the context and client key it stores.
 */
package com.mireto.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.mireto.cproxy.CProxyJNI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Other classes read and write the public fields directly; the nested InitTask does the same, and
 * collaborators such as ConnectivityWatcher, StatsReporter and ActivityLifecycleTracker receive
 * this instance.
 */
public class CFMobileSdk {
    public static final String LOG_TAG = "h";
    /**
     * Created eagerly when the class loads; getInstance and the internal reportEvent calls all go
     * through this one object.
     */
    public static CFMobileSdk INSTANCE = new CFMobileSdk();
    /**
     * Holds the flags that mirror native state (connected, running, reporting); configureProxy
     * installs it as the CProxyJNI static instance when none is set yet.
     */
    public CProxyJNI proxy = new CProxyJNI();
    public String clientKey;
    public String packageName;
    public String appVersion;
    public StatsReporter statsReporter;
    public JSONObject initParams;
    public Runnable initCallback;
    public Context context;
    public SslAccelerator sslAccelerator = null;
    /**
     * Set by InitTask on its first pass and cleared by reset; initialize refuses to start while it
     * is true.
     */
    public boolean authenticated = false;
    /**
     * Set only at the very end of a successful InitTask; later runs use it to skip one-time setup.
     */
    public boolean initialized = false;
    /**
     * Set by reset and cleared by initialize; an InitTask that sees it true stops right after
     * persisting the config.
     */
    public boolean wasReset = false;
    public boolean pendingRefresh = false;
    public boolean cleanupScheduled = false;
    /**
     * While false, startInitTask gets fetch=true, so a cached config is applied and a network
     * fetch still runs in the background.
     */
    public boolean preferNetwork = false;
    public HealthChecker healthCheck;
    public ProxyRouter proxySelector;
    public ConfigFetcher configFetcher;
    public ProxyConfig config;
    public ExceptionMetricsStore errorReporter;
    public InitMetricsStore eventReporter;
    public SessionStarter sessionStarter;

    public NetworkChangeReceiver connectivityReceiver;
    public ConnectivityWatcher connectivityWatcher;
    public ActivityLifecycleTracker lifecycleTracker;

    public ScheduledExecutorService scheduledExecutor;
    /**
     * Handle for the periodic refresh; it is cancelled before a new one is scheduled and again on
     * reset.
     */
    public ScheduledFuture<?> refreshFuture;

    public static CFMobileSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Each guard below returns silently. Exceptions only go to reportError, which does nothing
     * until errorReporter has been created further down.
     */
    public final void initialize(Context context, String clientKey, JSONObject params, Runnable callback) {
        try {
            SdkLogger.logInfo("Initialization", "Starting CFMobile initialization.");

            if (initialized) {
                SdkLogger.logInfo("Initialization", "CFMobile is already initialized. Aborting initialize call.");
                return;
            }

            // authenticated is set partway through InitTask and cleared by reset, so this check
            // catches a run that has not finished yet.
            if (authenticated) {
                SdkLogger.logInfo("Initialization", "CFMobile is already authenticated. Initialization in progress or failed. Aborting initialize call.");
                return;
            }

            // Required because startMonitoring and reset cast the context to Application to
            // register lifecycle callbacks.
            if (!(context instanceof Application)) {
                SdkLogger.logInfo("Initialization", "Application context required. Please use getApplicationContext() to initialize CFMobile");
                return;
            }

            // Initialization is refused on API levels above 27.
            if (Build.VERSION.SDK_INT > 27) {
                SdkLogger.logInfo("Initialization", "CFMobile does not yet support this Android OS version. Aborting initialize call.");
                return;
            }

            this.context = context;
            this.clientKey = clientKey;
            this.initParams = params;
            // Clearing this lets a new InitTask get past its wasReset check after an earlier
            // reset.
            this.wasReset = false;
            this.packageName = context.getPackageName();

            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(this.packageName, 0);
                this.appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // "?" keeps appVersion non-null; clearStaleConfig then stores "?" as the version.
                this.appVersion = "?";
            }

            ContextHolder.setContext(this.context);
            // Both metric stores are created before any later step can call reportError or
            // reportEvent, which skip while the stores are null.
            this.errorReporter = new ExceptionMetricsStore(this.context, this.clientKey);
            this.eventReporter = new InitMetricsStore(this.context, this.clientKey);

            this.initCallback = callback;
            // An existing accelerator is reused when initialize runs again after a reset.
            if (this.sslAccelerator == null) {
                this.sslAccelerator = new SslAccelerator(this.context);
            }
            AppSetup.setup(context);

            SharedPreferences prefs = this.context.getSharedPreferences("com.neumob.NMHibernateFile", android.content.Context.MODE_PRIVATE);
            long now = SyncedClock.getTime(false);
            long startTime = prefs.getLong("NMHibernateStartTime", -1);
            long duration = prefs.getLong("NMHibernateDuration", -1);
            // saveHibernateState writes -1 when hibernation is off. Example: start 1000 and
            // duration 500 skip initialization at now=1200, but allow it at now=1600.
            if (startTime != -1 && now < startTime + duration) {
                SdkLogger.logInfo("Initialization", "CFMobile SDK is currently in hibernate mode.");
                return;
            }

            if (NetworkUtils.isConnected(this.context)) {
                SdkLogger.logInfo("Initialization", "Starting CFMobile init task in background. Time is: " + SyncedClock.getTime(false));
                // The cached config, if any, is applied first; the fetch flag only decides whether
                // a missing cache is fetched on this thread or in the background.
                this.startInitTask(loadCachedConfig(), !preferNetwork);
            } else {
                SdkLogger.logInfo("Initialization", "No connection. CFMobile init task will startInitTime when connectivity is detected");
                INSTANCE.reportEvent(
                        "No internet connection. CFMobile may init at a later point in time" +
                                " but the completion handler may have returned false.", InitMetricsStore.InitErrorType.API_FETCH_FAILURE);
                // The watcher receives this instance so it can start initialization once a
                // connection appears.
                this.connectivityWatcher = new ConnectivityWatcher(this);
                this.context.registerReceiver(connectivityWatcher, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        } catch (Exception e) {
            SdkLogger.logError("Initialization", "Error initializing CFMobile: " + e.getMessage());
            reportError(CFMobileSdk.class, e);
        }
    }

    /**
     * When config is null and fetch is false, the fetching task runs on the caller's thread. In
     * every other case a fetching InitTask starts on a new thread.
     */
    public final void startInitTask(ProxyConfig config, boolean fetch) {
        InitTask initTask = new InitTask();
        SdkLogger.logInfo("Initialization", "startInitTask");

        if (config == null && !fetch) {
            initTask.run();
            return;
        }

        // A cached config is applied synchronously, before the background fetch starts, so the
        // proxy can run on the cached settings while the fresh ones load.
        if (config != null) {
            InitTask cacheTask = new InitTask();
            cacheTask.config = config;
            cacheTask.run();
        }

        new Thread(initTask).start();
    }

    /**
     * Reads the values that saveFetchTime writes, using the same synced clock. Example: a last
     * fetch at 10000 with frequency 3600 triggers a background fetch only once now exceeds 13600.
     * The -1 defaults, meaning never saved, never trigger.
     */
    public final void refreshConfigIfStale() {
        SharedPreferences prefs = this.context.getSharedPreferences("com.neumob.configRefreshPref", android.content.Context.MODE_PRIVATE);
        long now = SyncedClock.getTime(true);
        long lastFetch = prefs.getLong("LastFetchTime", -1);
        long frequency = prefs.getLong("FetchFrequency", -1);

        if (lastFetch > 0 && frequency > 0 && now > lastFetch + frequency) {
            startInitTask(null, true);
        }
    }

    /**
     * Returns true only when native init reports a connected code. An early false leaves the proxy
     * untouched, and InitTask then stops and resets.
     */
    public final boolean configureProxy(ProxyConfig config) {
        if (CProxyJNI.getInstance() == null) {
            CProxyJNI.setInstance(proxy);
        }

        if (!config.valid) return false;
        if (!config.enabled) {
            SdkLogger.logInfo("Initialization", "CFMobile is not enabled. Please check your portal configurations settings.");
            return false;
        }
        // An empty server list is rejected only before the first successful init. Later refreshes
        // may proceed without servers.
        if (config.cpxServers.length == 0 && !initialized) {
            reportEvent("CPX server list is empty.", InitMetricsStore.InitErrorType.CPX_INIT_ERROR);
            return false;
        }

        // For a cached config the native side gets cacheStart divided by 1000; a fresh config
        // passes -1.
        CProxyJNI.setServers(config.nProxies, config.fromCache ? config.cacheStart / 1000 : -1);
        if (config.cpxServers != null && config.cpxServers.length > 0) {
            CProxyJNI.setTlsProxyList(config.cpxServers);
        } else {
            SdkLogger.logDebug(LOG_TAG, "There are currently no servers available for acceleration.");
        }

        CProxyJNI.setDnsServers(NetworkUtils.getDnsServers2(context));

        // hand the portal configuration to the native proxy
        CProxyJNI cp = this.proxy;
        Context ctx = this.context;
        String key = this.clientKey;
        try {
            // If the library is not loaded or a required value is null, nothing is configured and
            // a load-failure event records which condition failed.
            if (CProxyJNI.libraryLoaded && ctx != null && key != null && config != null) {
                // The client key, log files and routing host list are sent only while the proxy
                // has not yet connected. Later calls only update the options below.
                if (!cp.connected) {
                    if (CProxyJNI.libraryLoaded) {
                        CProxyJNI.setClientKey(key);
                    }
                    String logFile = config.debugLogFile;
                    if (logFile != null && logFile.length() > 0) {
                        if (CProxyJNI.libraryLoaded) {
                            CProxyJNI.setDebuglogFile(logFile);
                        }
                        if (CProxyJNI.libraryLoaded) {
                            CProxyJNI.setSyslogFile(logFile);
                        }
                    }
                    int routingMode = config.routingMode;
                    ArrayList<String> hosts = new ArrayList<>(config.hostRuleMap.keySet());
                    ProxyConfig.HostRules rules = config.hostRules;
                    if (routingMode != ProxyConfig.RoutingMode.OFF) {
                        // Example: map keys [a, b] in WHITELIST mode with ruleString "r" and rule
                        // hosts [c] give "a,b,r,c". BLACKLIST uses id 7, and every other mode
                        // except OFF uses 8.
                        StringBuilder hostList = new StringBuilder(TextUtils.join(",", hosts));
                        if (routingMode == ProxyConfig.RoutingMode.WHITELIST && rules != null) {
                            hostList.append(",");
                            hostList.append(rules.ruleString);
                            hostList.append(",");
                            hostList.append(TextUtils.join(",", rules.hosts));
                        }
                        CProxyJNI.setStringSafe(routingMode == ProxyConfig.RoutingMode.BLACKLIST ? 7 : 8, hostList.toString());
                    }
                }
                // These flags are copied onto the proxy and later sent as native values 2, 3, 4
                // and 13.
                cp.keepAliveEnabled = config.keepAliveEnabled;
                cp.dnsCachingEnabled = config.dnsCachingEnabled;
                cp.option4Enabled = config.option4Enabled;
                cp.option13Enabled = config.option13Enabled;
                CProxyJNI.reportMetrics(Integer.MAX_VALUE, "ss", 0, "ss2", 0, 0, new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L},
                        new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L}, new long[]{0L, 1L, 2L, 3L, 4L, 5L},
                        new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L}, "DUMMY_REQUEST_JSONDATA");
                CProxyJNI.reportSuspended2("DUMMY_SUSPENDED_MESSAGE", "setup");
                String[] sslHosts = config.sslHosts;
                // Native value 30 is 1 when at least one SSL host is configured, otherwise 0.
                CProxyJNI.setValueSafe(30, sslHosts != null && sslHosts.length > 0 ? 1 : 0);
                CProxyJNI.setValueSafe(24, config.npInfoHeader ? 1 : 0);
                // The acceleration lock is applied only before the proxy runs. Example: with
                // generation 3 and a stored generation of 3 or more, the stored flag wins. With a
                // stored value of 2 or none (-1), generation 3 and this config's flag are saved. A
                // negative generation always uses the config's flag. clearStaleConfig removes
                // these keys when the app version changes.
                if (!cp.running) {
                    cp.reporting = config.accelerated;
                    int generation = config.accelerationGeneration;
                    if (generation >= 0) {
                        SharedPreferences preferences = ctx.getSharedPreferences("com.neumob.shared_preferences", 0);
                        if (preferences.getInt("com.neumob.keys.accelerated_config_generation", -1) >= generation) {
                            cp.reporting = preferences.getBoolean("com.neumob.keys.accelerated", cp.reporting);
                            SdkLogger.logInfo("Initialization", "User is locked to acceleration " + (cp.reporting ? "ON" : "OFF"));
                        } else {
                            preferences.edit()
                                    .putInt("com.neumob.keys.accelerated_config_generation", generation)
                                    .putBoolean("com.neumob.keys.accelerated", cp.reporting)
                                    .apply();
                            SdkLogger.logInfo("Initialization", "User will be locked to acceleration " + (cp.reporting ? "ON" : "OFF"));
                        }
                    }
                }
                // The value sent is the inverse of reporting: 0 while accelerating, 1 otherwise.
                CProxyJNI.setValueSafe(1, cp.reporting ? 0 : 1);
                String stringOption11 = config.stringOption11;
                if (stringOption11 != null && stringOption11.length() > 0) {
                    CProxyJNI.setStringSafe(11, stringOption11);
                }
                String stringOption101 = config.stringOption101;
                if (stringOption101 != null && stringOption101.length() > 0) {
                    CProxyJNI.setStringSafe(101, stringOption101);
                }
                String[] sslHostList = config.sslHosts;
                if (sslHostList != null && sslHostList.length > 0 && config.sslOptionEnabled && cp.reporting) {
                    // This string 11 is sent after the configured stringOption11, so when both
                    // apply the SSL value goes last.
                    CProxyJNI.setStringSafe(11, CProxyJNI.SSL_OPTION_VALUE);
                }
                // A negative option value means the option is not sent at all.
                if (config.option50 >= 0) {
                    CProxyJNI.setValueSafe(50, config.option50);
                }
                if (config.option6 >= 0) {
                    CProxyJNI.setValueSafe(6, config.option6);
                }
                if (config.option7 >= 0) {
                    CProxyJNI.setValueSafe(7, config.option7);
                }
                if (config.option8 >= 0) {
                    CProxyJNI.setValueSafe(8, config.option8);
                }
                if (config.option9 >= 0) {
                    CProxyJNI.setValueSafe(9, config.option9);
                }
                if (config.option10 >= 0) {
                    CProxyJNI.setValueSafe(10, config.option10);
                }
                if (config.option11 >= 0) {
                    CProxyJNI.setValueSafe(11, config.option11);
                }
                if (config.option40 >= 0) {
                    CProxyJNI.setValueSafe(40, config.option40);
                }
                if (config.option200 >= 0) {
                    CProxyJNI.setValueSafe(200, config.option200);
                }
                if (config.option201 >= 0) {
                    CProxyJNI.setValueSafe(201, config.option201);
                }
                if (config.option203 >= 0) {
                    CProxyJNI.setValueSafe(203, config.option203);
                }
                if (config.option204 >= 0) {
                    CProxyJNI.setValueSafe(204, config.option204);
                }
                if (config.option202 >= 0) {
                    CProxyJNI.setValueSafe(202, config.option202);
                }
                // Value 9 is sent again here from connectionLimit on every call, after any option9
                // above.
                CProxyJNI.setValueSafe(9, config.connectionLimit);
                CProxyJNI.setValueSafe(2, cp.keepAliveEnabled ? 1 : 0);
                CProxyJNI.setValueSafe(3, cp.dnsCachingEnabled ? 1 : 0);
                CProxyJNI.setValueSafe(4, cp.option4Enabled ? 1 : 0);
                CProxyJNI.setValueSafe(13, cp.option13Enabled ? 1 : 0);
                int option102 = config.option102;
                // Only positive values are sent and remembered on the proxy.
                if (option102 > 0) {
                    CProxyJNI.setValueSafe(102, option102);
                    cp.option102Value = option102;
                }
                int initCode = CProxyJNI.initSafe();
                // Init codes 0 and 1 both count as connected. Any other code is recorded as a CPX
                // init error that includes the code.
                cp.connected = initCode == 0 || initCode == 1;
                if (!cp.connected) {
                    INSTANCE.reportEvent("CPX init failure. Code: " + initCode, InitMetricsStore.InitErrorType.CPX_INIT_ERROR);
                }
            } else {
                INSTANCE.reportEvent("CPX load failure. libraryLoaded: " + CProxyJNI.libraryLoaded
                        + ", (context == null || clientKey == null || config == null): "
                        + (ctx == null || key == null || config == null), InitMetricsStore.InitErrorType.CPX_INIT_ERROR);
            }
        } catch (Exception e) {
            // Any exception during setup marks the proxy disconnected, so the method returns false
            // below.
            cp.connected = false;
            INSTANCE.reportError(cp.getClass(), e);
        }

        if (!proxy.connected) return false;
        CProxyJNI.callThrough();

        return true;
    }

    /**
     * An error is recorded only while the store exists, is enabled and holds fewer than maxSize
     * entries. For example, with maxSize 10 the eleventh error is dropped. A failure while
     * recording disables the store for the rest of its life.
     */
    public final void reportError(Class clazz, Exception exception) {
        if (this.errorReporter != null && !this.errorReporter.disabled && this.errorReporter.exceptions.size() < this.errorReporter.maxSize) {
            try {
                this.errorReporter.recordMetric(new ExceptionMetricsStore.ExceptionMetric(clazz, exception));
            } catch (Exception e) {
                this.errorReporter.disabled = true;
            }
        }
    }

    /**
     * Does nothing before initialize creates the store; only the numeric code of the error type is
     * stored.
     */
    public final void reportEvent(String description, InitMetricsStore.InitErrorType code) {
        if (this.eventReporter != null) {
            this.eventReporter.recordMetric(new InitMetricsStore.InitMetric(description, code.code));
        }
    }

    /**
     * Returns true at once after the first successful init, so host rules are merged only once.
     * The caller must have created proxySelector before calling this.
     */
    public final boolean setupRoutingAndVPN(ProxyConfig config) {
        try {
            if (initialized) return true;

            ProxyConfig.HostRules rules = config.hostRules;
            // Rules with an empty ruleString are not merged.
            if (rules != null && rules.ruleString.length() > 0) {
                ProxyRouter selector = this.proxySelector;
                if (rules != null) {
                    // Removes hosts the selector already knows from the rule list itself, which
                    // modifies config.hostRules in place. Example: hosts [a, b] with knownHosts
                    // {b} leave [a].
                    Iterator<String> hostsIter = rules.hosts.iterator();
                    while (hostsIter.hasNext()) {
                        String host = hostsIter.next();
                        if (selector.knownHosts.contains(host)) {
                            hostsIter.remove();
                        }
                    }

                    selector.thirdParty = rules;
                }
            }

            // The selector is attached to the proxy even when it has no proxy, and a setup failure
            // is then recorded.
            proxy.proxySettings = this.proxySelector;
            if (this.proxySelector.hasProxy()) {
                this.proxySelector.setEnabled(true);
                return true;
            }

            reportEvent("SetupRoutingFailed. proxySelector.isValid(): " + this.proxySelector.hasProxy(), InitMetricsStore.InitErrorType.SETUP_FAILURE);
        } catch (Exception e) {
            reportError(CFMobileSdk.class, e);
        }

        return false;
    }

    public final boolean isAccelerated() {
        // Both flags must be true: a proxy flag left over from before a reset does not count.
        return this.initialized && this.proxy.reporting;
    }

    /**
     * With persist false, the current reporting state is only sent again. Setting running makes
     * configureProxy skip the generation lock afterwards.
     */
    public final void setAccelerationState(boolean newState, boolean persist) {
        try {
            CProxyJNI cp = this.proxy;

            if (persist) {
                cp.reporting = newState;
            }

            CProxyJNI.setValueSafe(1, cp.reporting ? 0 : 1);
            cp.running = true;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Synchronized so teardown does not overlap another reset. Components stop before native
     * shutdown, and shutdown runs only when connected. An exception at any step skips the steps
     * after it.
     */
    public final synchronized void reset() {
        try {
            reportEvent("Reset called.", InitMetricsStore.InitErrorType.RESET_CALLED);

            if (healthCheck != null) {
                healthCheck.pause();
                healthCheck.stop();
            }

            if (proxySelector != null) {
                proxySelector.setEnabled(false);
            }

            if (proxy != null && proxy.connected) {
                CProxyJNI.shutdownSafe();
            }

            if (sslAccelerator != null) {
                sslAccelerator.disable();
            }

            this.initialized = false;
            this.authenticated = false;
            this.initParams = null;
            // An InitTask still in flight checks this flag and stops after persisting its config.
            this.wasReset = true;

            if (this.refreshFuture != null) {
                this.refreshFuture.cancel(true);
                this.refreshFuture = null;
            }

            if (this.scheduledExecutor != null) {
                this.scheduledExecutor.shutdown();
                this.scheduledExecutor = null;
            }

            if (this.lifecycleTracker != null) {
                ((Application) context).unregisterActivityLifecycleCallbacks(this.lifecycleTracker);
            }

            if (this.connectivityReceiver != null) {
                this.context.unregisterReceiver(connectivityReceiver);
                this.connectivityReceiver = null;
            }

            if (this.connectivityWatcher != null) {
                this.context.unregisterReceiver(connectivityWatcher);
                this.connectivityWatcher = null;
            }
        } catch (Exception e) {
            // ignore
            return;
        }
    }

    /**
     * The init callback runs once on its own thread and is then cleared. The event flush starts at
     * most once for this instance, because cleanupScheduled is never cleared.
     */
    public final synchronized void runPendingCallbacks() {
        // notify the app if requested
        if (this.initCallback != null) {
            new Thread(this.initCallback).start();
            this.initCallback = null;
        }

        // flush pending events once
        if (this.cleanupScheduled == false) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (eventReporter != null) {
                            eventReporter.loadFromDisk();
                        }
                    } catch (Exception e) {
                        // getClass() here is the anonymous Runnable's class, so errors are
                        // recorded under that class.
                        reportError(getClass(), e);
                    }
                } // run
            }).start();

            this.cleanupScheduled = true;
        }
    }

    /**
     * Configs that are null, invalid or already from the cache are not written again. A zero or
     * negative lifetime sets the expiration to 0 and deletes the file, so loadCachedConfig returns
     * null from then on.
     */
    private void cacheConfig(ProxyConfig config) {
        if (config == null || !config.valid || config.fromCache) return;

        if (config.cacheLifetime <= 0) {
            this.context.getSharedPreferences("com.neumob.CachedConfigExpirationTime", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putLong("com.neumob.CachedConfigExpirationTime", 0)
                    .apply();

            this.context.deleteFile("com.neumob.CachedConfigFile");
            return;
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = this.context.openFileOutput("com.neumob.CachedConfigFile", android.content.Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            // Written with Java serialization, so ProxyConfig and its fields must be serializable,
            // or an IOException skips caching.
            oos.writeObject(config);

            oos.close();
            fos.close();

            // The expiration is stored only after the file is closed, so a failed write keeps the
            // previous expiration. Example: cacheStart 5000 plus lifetime 60000 gives 65000.
            long expiration = config.cacheStart + config.cacheLifetime;
            this.context.getSharedPreferences("com.neumob.CachedConfigExpirationTime", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putLong("com.neumob.CachedConfigExpirationTime", expiration)
                    .apply();
        } catch (IOException e) {
            try {
                if (fos != null) fos.close();
                if (oos != null) oos.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    public final ProxyConfig loadCachedConfig() {
        SharedPreferences preferences = this.context.getSharedPreferences("com.neumob.CachedConfigExpirationTime", android.content.Context.MODE_PRIVATE);
        long currentTime = SyncedClock.getTime(true);

        // A missing expiration defaults to Long.MAX_VALUE and passes this check; the file's own
        // start and lifetime are checked again below.
        if (currentTime > preferences.getLong("com.neumob.CachedConfigExpirationTime", Long.MAX_VALUE)) {
            this.context.deleteFile("com.neumob.CachedConfigFile");
            return null;
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = this.context.openFileInput("com.neumob.CachedConfigFile");
            ois = new ObjectInputStream(fis);
            ProxyConfig config = (ProxyConfig) ois.readObject();
            // Marked as cached so cacheConfig will not rewrite it and configureProxy passes its
            // start time to the native side.
            config.fromCache = true;

            ois.close();
            fis.close();

            // Expiry is checked again against the unsynced clock; an expired or unreadable file
            // gives null.
            if (config.cacheLifetime + config.cacheStart > SyncedClock.getTime(false)) {
                return config;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (fis != null) fis.close();
                if (ois != null) ois.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return null;
    }

    private void saveHibernateState(ProxyConfig config) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("com.neumob.NMHibernateFile", android.content.Context.MODE_PRIVATE).edit();

        // Both values are -1 when hibernation is off, which is the case initialize treats as not
        // hibernating.
        long startTime = config.hibernate ? SyncedClock.getTime(false) : -1;
        long duration = config.hibernate ? config.hibernateDuration : -1;

        editor.putLong("NMHibernateStartTime", startTime);
        editor.putLong("NMHibernateDuration", duration);
        editor.apply();
    }

    private void saveFetchTime(ProxyConfig config) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("com.neumob.configRefreshPref", android.content.Context.MODE_PRIVATE).edit();
        // Uses the synced clock, the same one refreshConfigIfStale compares against.
        editor.putLong("LastFetchTime", SyncedClock.getTime(true));
        editor.putLong("FetchFrequency", config.fetchFrequency);
        editor.apply();
    }

    private void clearStaleConfig() {
        SharedPreferences preferences = this.context.getSharedPreferences("com.neumob.shared_preferences", 0);
        // The "" default makes the first run always store the version. Clearing the lock keys lets
        // configureProxy apply the acceleration lock again after an app update.
        String storedVersion = preferences.getString("com.neumob.keys.stored_app_ver", "");

        if (!storedVersion.equals(appVersion)) {
            preferences.edit()
                    .putString("com.neumob.keys.stored_app_ver", appVersion)
                    .remove("com.neumob.keys.accelerated_config_generation")
                    .remove("com.neumob.keys.accelerated")
                    .remove("com.neumob.keys.gen_number")
                    .apply();

            SdkLogger.logInfo(LOG_TAG, "Cleared CFMobile configurations for updated app version " + appVersion);
        }
    }

    private void startSession(ProxyConfig config) {
        CProxyJNI proxy = this.proxy;
        // A session starts only while the proxy has no listener, so later configs do not start a
        // second one.
        if (proxy.getListener() == null) {
            this.sessionStarter = new SessionStarter(config, this.clientKey, this.appVersion, this.configFetcher, proxy);
            proxy.setListener(this.sessionStarter);
            sessionStarter.start();
        }
    }

    /**
     * Does nothing below API 18 or when no SSL hosts exist. After init, certificates are
     * regenerated under the accelerator's lock only when the generation changed. Before init, they
     * are generated on a background thread, and only while accelerating.
     */
    private void updateCertificates(ProxyConfig config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        String[] hosts = config.sslHosts;

        if (hosts == null || hosts.length == 0) {
            SdkLogger.logInfo("Initialization", "No SSL hosts are configured");
            return;
        }

        if (this.initialized) {
            SslAccelerator sslAccelerator = this.sslAccelerator;
            int certificatesVersion = config.certGeneration;

            synchronized (sslAccelerator) {
                try {
                    KeyManager manager = sslAccelerator.keyManager;
                    SdkLogger.logInfo("KeyManager", "Updating certificates");
                    if (certificatesVersion != manager.getGenNumber()) {
                        manager.generateCertificates(certificatesVersion, hosts);
                    }
                } catch (Exception e) {
                    SdkLogger.logError("SSLAccelerator", "update Failed", e);
                    INSTANCE.reportError(sslAccelerator.getClass(), e);
                }
            }
        } else if (this.proxy.reporting) {
            SslAccelerator sslAccelerator = this.sslAccelerator;
            SdkLogger.logInfo("SSLAccelerator", "Initializing and enabling SSL Acceleration");
            sslAccelerator.config = config;
            new Thread(new SslAcceleratorInitTask(sslAccelerator, config)).start();
        }
    }

    private void notifyResetFinished() {
        runPendingCallbacks();
    }

    private void notifyInitFinished() {
        runPendingCallbacks();
    }

    /**
     * A preset config applies cached settings; a null config makes the task fetch a fresh one
     * first.
     */
    public final class InitTask implements Runnable {
        public ProxyConfig config;

        @Override
        public final void run() {
            SdkLogger.logInfo("Initialization", "Running NeumobInitTask");

            // Stays true until success or the disabled-config exit. Every other return, including
            // a failed fetch and the wasReset exit, runs reset and the callbacks in finally.
            boolean forceShutdown = true;
            try {
                if (configFetcher == null) {
                    configFetcher = new ConfigFetcher(
                            CFMobileSdk.this.context,
                            CFMobileSdk.this.clientKey,
                            CFMobileSdk.this.appVersion,
                            CFMobileSdk.this.packageName
                    );
                }

                // Blocks on the fetch. Any exception counts as a null config, which deletes the
                // cached file and ends the run through reset.
                if (this.config == null) {
                    // fetch the portal config
                    configFetcher.clear();
                    Future<ProxyConfig> future = configFetcher.fetch(CFMobileSdk.this.initParams);
                    try {
                        this.config = future.get();
                    } catch (Exception e) {
                        this.config = null;
                    }

                    if (this.config == null || !this.config.enabled) {
                        SdkLogger.logInfo("Initialization", "Please check that CFMobile is enabled for v" + CFMobileSdk.this.appVersion + " in the portal.");
                        CFMobileSdk.this.context.deleteFile("com.neumob.CachedConfigFile");
                        return;
                    }

                    // flush queued error reports
                    CFMobileSdk.this.errorReporter.loadFromDisk();
                }

                errorReporter.updateDisabled(this.config.initMetric);

                CFMobileSdk.this.eventReporter.updateDisabled(this.config.eventConfig);
                CFMobileSdk.this.pendingRefresh = this.config.refreshRequired;

                // Example: refreshRequired true and accelerated false give disabled. The run then
                // skips proxy setup, routing, the health check and certificates, but still stores
                // the config and starts the session and monitoring.
                boolean disabled = this.config.refreshRequired && !this.config.accelerated;

                // cache whatever configuration we got
                CFMobileSdk.this.config = this.config;

                // update the fetch timeout from the config
                CFMobileSdk.this.configFetcher.timeout = this.config.connectionLimit;

                // Hibernate state and the cache are persisted before the wasReset check, so a
                // reset mid-run still keeps the latest values.
                saveHibernateState(this.config);
                cacheConfig(this.config);

                // stop here if the SDK has been reset
                if (wasReset) {
                    return;
                }

                if (!initialized) {
                    // remove the config if the app version is different
                    clearStaleConfig();

                    if (!authenticated) {
                        authenticated = true;
                    }
                }

                // A fetched disabled config already returned above, so only a cached config
                // reaches this branch. It skips reset but still notifies.
                if (!this.config.enabled) {
                    SdkLogger.logInfo("Initialization", "CFMobile is not enabled. Check your portal configurations if this is in error.");
                    forceShutdown = false;
                    notifyInitFinished();
                    return;
                }

                if (!this.config.fromCache) {
                    // Only fresh configs reset the synced clock, using their cacheStart.
                    SyncedClock.setServerTime(this.config.cacheStart);
                }

                if (!disabled && !configureProxy(this.config)) {
                    return;
                }

                startSession(this.config);

                // create the proxy selector on first run, otherwise update it
                if (proxySelector == null) {
                    // The selector is built once with the native port; later configs only update
                    // its routing mode and lists.
                    proxySelector =
                            new ProxySelectorFactory(CFMobileSdk.this, configFetcher, CProxyJNI.getPortSafe(), this.config.routingMode, this.config.hostRuleMap, this.config.whitelist, this.config.blacklist).create();
                } else {
                    proxySelector.updateConfig(this.config.routingMode, this.config.hostRuleMap, this.config.whitelist, this.config.blacklist);
                }

                if (!disabled && !setupRoutingAndVPN(this.config)) {
                    return;
                }

                // create the stats reporter on first run
                if (!initialized) {
                    statsReporter = StatsReporter.create(CFMobileSdk.this);
                }

                if (!disabled) {
                    // startHealthCheck and startMonitoring return once initialized is set, so they
                    // act only on the first successful run.
                    startHealthCheck(this.config);
                }

                startMonitoring();

                if (!disabled) {
                    updateCertificates(this.config);
                }

                // The fetch time is saved only for fresh configs with a positive frequency;
                // refreshConfigIfStale relies on it.
                if (!this.config.fromCache && this.config.fetchFrequency > 0) {
                    saveFetchTime(this.config);
                }

                forceShutdown = false;

                if (!initialized) {
                    SdkLogger.logInfo("Initialization", "Completed initialization for CFMobile v2.1.0");
                }

                // One scheduler is reused across runs; the previous refresh is cancelled so only
                // one stays scheduled. The delays are in milliseconds.
                if (scheduledExecutor == null) {
                    scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                }

                if (refreshFuture != null) {
                    refreshFuture.cancel(true);
                }

                // schedule periodic config refresh
                if (this.config.refreshUrl != null && this.config.refreshPaths.size() > 0) {
                    refreshFuture = scheduledExecutor.scheduleWithFixedDelay(
                            new PeriodicRefreshTask(this.config, CFMobileSdk.this.context, CFMobileSdk.this),
                            this.config.refreshDelay,
                            this.config.refreshInterval,
                            TimeUnit.MILLISECONDS
                    );
                }

                // Set last, after all setup, so the callbacks only see a completed initialization.
                initialized = true;
                notifyResetFinished();
            } catch (Exception e) {
                reportError(this.getClass(), e);
            } finally {
                if (forceShutdown) {
                    reset();
                    notifyInitFinished();
                }
            }
        }
    }

    /**
     * Runs only before the first successful init. The receiver is given the current health check
     * and selector; the lifecycle tracker needs the Application context that initialize checked.
     */
    private void startMonitoring() {
        if (this.initialized) return;

        IntentFilter ntfyFilter = new IntentFilter();
        ntfyFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new NetworkChangeReceiver(proxy, configFetcher, healthCheck, proxySelector);
        context.registerReceiver(connectivityReceiver, ntfyFilter);

        lifecycleTracker = new ActivityLifecycleTracker(this);
        ((Application) context).registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    /**
     * The check interval comes from the config, and the checker is started with a null argument.
     */
    private void startHealthCheck(ProxyConfig config) {
        if (this.initialized) return;
        this.healthCheck = new HealthChecker(config.healthCheckIntervalMs, proxy, proxySelector);
        this.healthCheck.start2(null);
    }
}
