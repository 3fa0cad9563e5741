package com.jaltanex.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.jaltanex.mediation.listener.Callback;
import com.jaltanex.mediation.model.FloorPriceConfig;
import com.jaltanex.mediation.model.NetworkConfig;
import com.jaltanex.mediation.model.RandomizerConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * What the app sets (activity, app id, GDPR subject and consent) plus the configuration the config
 * service sends for that app id. Ready once the service has answered with success; until then no
 * zone is requested.
 */
public class AdMediatorConfig implements AdMediatorAppLifecycle.LifecycleConfig {

    public Activity activity;
    public Application application;
    public ThreadPoolExecutor executor;

    private final String appId;
    private final boolean subjectToGDPR;
    private final boolean userConsent;
    private boolean ready;

    private JSONObject settings = new JSONObject();
    private final HashMap<String, NetworkConfig> networks = new HashMap<>();
    private FloorPriceConfig floorPriceConfig;
    private RandomizerConfig randomizerConfig;

    // Targeting this app does not set.
    private int age;
    private int gender = -1;
    private String interests = "";
    private boolean userChild;

    private AdMediatorConfig(Builder builder) {
        this.activity = builder.activity;
        this.appId = builder.appId;
        this.subjectToGDPR = builder.subjectToGDPR;
        this.userConsent = builder.userConsent;
    }

    /**
     * Runs in AdMediator.launch: takes the application from the activity, starts the executor for
     * the service requests and registers the lifecycle forwarding to the network SDKs.
     */
    void prepare() {
        application = activity.getApplication();
        executor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        application.registerActivityLifecycleCallbacks(new AdMediatorAppLifecycle(this));
    }

    /**
     * Asks the config service for this app id's configuration. The first success makes the config
     * ready, launches the networks marked forceInit and signals 1 on AdEventBus; the config is then
     * asked again every refresh interval. An answer without success leaves the mediation off.
     */
    void loadConfig(final boolean refresh) {
        new AdRequestTask<JSONObject>(AdRequestTask.ServiceType.CONFIG_SERVICE, "", new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                if (!result.optBoolean("success", false)) {
                    return;
                }
                parse(result);
                ready = true;
                for (NetworkConfig networkConfig : networks.values()) {
                    if (networkConfig.forceInit) {
                        requestLaunch(networkConfig.network);
                    }
                }
                if (!refresh) {
                    AdEventBus.getInstance().notifyListeners(1);
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadConfig(true);
                    }
                }, AdMediator.getInstance().getRefreshInterval() * 1000L);
            }

            @Override
            public void onError(String error, Exception err) {
            }
        }).start("?platform=android&bundle=" + application.getPackageName());
    }

    private void parse(JSONObject result) {
        JSONObject settings = result.optJSONObject("config");
        this.settings = settings != null ? settings : new JSONObject();
        floorPriceConfig = this.settings.has("fpConfig") ? new FloorPriceConfig(this.settings.optJSONObject("fpConfig")) : null;
        randomizerConfig = this.settings.has("rndConfig") ? new RandomizerConfig(this.settings.optJSONObject("rndConfig")) : null;
        ConfigCache.getInstance().load(this.settings);
        JSONArray networkArray = result.optJSONArray("networks");
        for (int i = 0; networkArray != null && i < networkArray.length(); i++) {
            JSONObject networkObject = networkArray.optJSONObject(i);
            if (networkObject != null) {
                NetworkConfig networkConfig = new NetworkConfig(networkObject);
                networks.put(networkConfig.network, networkConfig);
            }
        }
    }

    /**
     * Starts the network's SDK through its launch adapter, once.
     */
    public void requestLaunch(String network) {
        LaunchAdapter launcher = AdapterManager.getInstance().loadLauncher(network);
        if (launcher == null || launcher.hasLaunchError || launcher.isLaunched || activity == null) {
            return;
        }
        try {
            launcher.launch(activity, getInitId(network));
        } catch (Exception e) {
            e.printStackTrace();
            launcher.isLaunchFailed = true;
            launcher.sendFailToLaunchListeners();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The app id; it keys the config and reward services.
     */
    public String getZoneId() {
        return appId;
    }

    /**
     * Milliseconds a load waits after the config became ready.
     */
    public long getSessionTimeout() {
        return settings.optLong("sessionTimeout", 0);
    }

    /**
     * Seconds between config refreshes.
     */
    public int getRefreshInterval() {
        return settings.optInt("refreshInterval", 0);
    }

    public int getBidTimeout() {
        return settings.optInt("bidTimeout", 1500);
    }

    public boolean isFailToShowOnFirstFail() {
        return settings.optBoolean("failToShowOnFirstFail", false);
    }

    public boolean isGmsPlatform() {
        return settings.optBoolean("gmsPlatform", true);
    }

    public NetworkConfig getAdNetworkMeta(String network) {
        return networks.get(network);
    }

    public String[] getInitId(String network) {
        NetworkConfig networkConfig = networks.get(network);
        return networkConfig != null ? networkConfig.initIds : null;
    }

    public String[] getBidConfig(String network) {
        NetworkConfig networkConfig = networks.get(network);
        return networkConfig != null ? networkConfig.bidConfigs : null;
    }

    public boolean isAdNetworkGMSRequired(String network) {
        NetworkConfig networkConfig = networks.get(network);
        return networkConfig != null && networkConfig.gmsRequired;
    }

    public boolean isAdNetworkHMSRequired(String network) {
        NetworkConfig networkConfig = networks.get(network);
        return networkConfig != null && networkConfig.hmsRequired;
    }

    /**
     * 0 or less means no cap.
     */
    public int getMaxRequestPerWaterfall(String network) {
        NetworkConfig networkConfig = networks.get(network);
        return networkConfig != null ? networkConfig.maxRequest : 0;
    }

    public FloorPriceConfig getFloorPriceConfig() {
        return floorPriceConfig;
    }

    public RandomizerConfig getRandomizerConfig() {
        return randomizerConfig;
    }

    public int getAge() {
        return age;
    }

    /**
     * 0 male, 1 female, -1 not set.
     */
    public int getGender() {
        return gender;
    }

    public String getInterests() {
        return interests;
    }

    public boolean isUserChild() {
        return userChild;
    }

    public boolean isGDPRRequired() {
        return subjectToGDPR;
    }

    /**
     * The service tells whether the user falls under CCPA.
     */
    public boolean isCCPARequired() {
        return settings.optBoolean("ccpa", false);
    }

    /**
     * "1" consent given, "0" not.
     */
    public String getUserConsent() {
        return userConsent ? "1" : "0";
    }

    public boolean showPersonalizedAdForGDPR() {
        return !isGDPRRequired() || userConsent;
    }

    public boolean showPersonalizedAdForCCPA() {
        return !isCCPARequired() || userConsent;
    }

    public boolean showPersonalizedAd() {
        return showPersonalizedAdForGDPR() && showPersonalizedAdForCCPA();
    }

    /**
     * IAB US privacy string: version 1, notice given, opt-out of sale, not an LSPA signatory;
     * "1---" where CCPA does not apply.
     */
    public String getCCPAIABPrivacyString() {
        if (!isCCPARequired()) {
            return "1---";
        }
        return showPersonalizedAdForCCPA() ? "1YNN" : "1YYN";
    }

    public static class Builder {
        private final Activity activity;
        private final String appId;
        private boolean subjectToGDPR;
        private boolean userConsent;

        public Builder(Activity activity, String appId) {
            this.activity = activity;
            this.appId = appId;
        }

        public Builder setSubjectToGDPR(boolean subjectToGDPR) {
            this.subjectToGDPR = subjectToGDPR;
            return this;
        }

        public Builder setUserConsent(boolean userConsent) {
            this.userConsent = userConsent;
            return this;
        }

        public AdMediatorConfig build() {
            return new AdMediatorConfig(this);
        }
    }
}
