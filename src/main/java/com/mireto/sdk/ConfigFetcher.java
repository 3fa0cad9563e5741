package com.mireto.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the portal configuration from the config init URL on a background thread.
 * The Future yields null when the server does not answer 200; a failed request or an unreadable
 * body makes get() throw.
 */
public final class ConfigFetcher {
    public final Context context;
    public final String clientKey;
    public final String appVersion;
    public final String packageName;
    // connect timeout in ms
    public int timeout = SdkConfig.getConnectTimeout();
    public ExecutorService executor = null;
    public Future<ProxyConfig> pending = null;

    public ConfigFetcher(Context context, String clientKey, String appVersion, String packageName) {
        this.context = context;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
    }

    /**
     * Drops the previous fetch, cancelling it if it is still running.
     */
    public final synchronized void clear() {
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
    }

    /**
     * params are the custom settings given to CFMobile.initialize, sent along as "settings".
     */
    public final synchronized Future<ProxyConfig> fetch(final JSONObject params) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        pending = executor.submit(new Callable<ProxyConfig>() {
            @Override
            public ProxyConfig call() throws Exception {
                return request(params);
            }
        });
        return pending;
    }

    public final ProxyConfig request(JSONObject params) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("timestamp", SyncedClock.getTime(true));
        body.put("clientkey", clientKey);
        body.put("app_ver", appVersion);
        body.put("package", packageName);
        body.put("os", SdkConfig.getPlatform());
        body.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
        body.put("sdk_ver", "2.1.0");
        body.put("model", DeviceInfo.getDeviceModel());
        body.put("device_id", DeviceInfo.getDeviceId());
        if (params != null) {
            body.put("settings", params);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(SdkConfig.getConfigInitUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(SdkConfig.getReadTimeout());
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", RequestSigner.getCloudflareAuth());
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SdkLogger.logDebug("Initialization", "Config fetch failed with HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            String text = NetworkUtils.readStreamToString(in);
            in.close();
            if (text == null) {
                throw new IOException("Config response could not be read");
            }
            return parse(new JSONObject(text));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keys are the ProxyConfig field names. A missing key keeps the field's default. Rules that
     * do not parse or are not valid are left out.
     */
    public static ProxyConfig parse(JSONObject json) throws JSONException {
        ProxyConfig config = new ProxyConfig();
        config.enabled = json.optBoolean("enabled", config.enabled);
        config.accelerated = json.optBoolean("accelerated", config.accelerated);
        config.refreshRequired = json.optBoolean("refreshRequired", config.refreshRequired);
        config.hibernate = json.optBoolean("hibernate", config.hibernate);

        config.cacheStart = json.optLong("cacheStart", SyncedClock.getTime(false));
        config.cacheLifetime = json.optLong("cacheLifetime", config.cacheLifetime);
        config.fetchFrequency = json.optLong("fetchFrequency", config.fetchFrequency);
        config.hibernateDuration = json.optLong("hibernateDuration", config.hibernateDuration);
        config.accelerationGeneration = json.optInt("accelerationGeneration", config.accelerationGeneration);

        config.cpxServers = toArray(json.optJSONArray("cpxServers"));
        config.nProxies = toArray(json.optJSONArray("nProxies"));
        config.routingMode = json.optInt("routingMode", config.routingMode);
        JSONObject ruleMap = json.optJSONObject("hostRuleMap");
        if (ruleMap != null) {
            Map<String, List<String>> hostRuleMap = new HashMap<>();
            Iterator<String> keys = ruleMap.keys();
            while (keys.hasNext()) {
                String host = keys.next();
                hostRuleMap.put(host, toList(ruleMap.optJSONArray(host)));
            }
            config.hostRuleMap = hostRuleMap;
        }
        JSONObject hostRules = json.optJSONObject("hostRules");
        if (hostRules != null) {
            config.hostRules = new ProxyConfig.HostRules();
            config.hostRules.ruleString = hostRules.optString("ruleString", "");
            config.hostRules.domain = hostRules.optString("domain", "");
            config.hostRules.hosts = toList(hostRules.optJSONArray("hosts"));
        }
        config.whitelist = toList(json.optJSONArray("whitelist"));
        config.blacklist = toList(json.optJSONArray("blacklist"));

        config.sslHosts = toArray(json.optJSONArray("sslHosts"));
        config.certGeneration = json.optInt("certGeneration", config.certGeneration);
        config.sslEnabled = json.optBoolean("sslEnabled", config.sslEnabled);
        config.sslOptionEnabled = json.optBoolean("sslOptionEnabled", config.sslOptionEnabled);

        config.debugLogFile = json.optString("debugLogFile", null);
        config.keepAliveEnabled = json.optBoolean("keepAliveEnabled", config.keepAliveEnabled);
        config.dnsCachingEnabled = json.optBoolean("dnsCachingEnabled", config.dnsCachingEnabled);
        config.option4Enabled = json.optBoolean("option4Enabled", config.option4Enabled);
        config.option13Enabled = json.optBoolean("option13Enabled", config.option13Enabled);
        config.npInfoHeader = json.optBoolean("npInfoHeader", config.npInfoHeader);
        config.stringOption11 = json.optString("stringOption11", null);
        config.stringOption101 = json.optString("stringOption101", null);
        config.option6 = json.optInt("option6", config.option6);
        config.option7 = json.optInt("option7", config.option7);
        config.option8 = json.optInt("option8", config.option8);
        config.option9 = json.optInt("option9", config.option9);
        config.option10 = json.optInt("option10", config.option10);
        config.option11 = json.optInt("option11", config.option11);
        config.option40 = json.optInt("option40", config.option40);
        config.option50 = json.optInt("option50", config.option50);
        config.option102 = json.optInt("option102", config.option102);
        config.option200 = json.optInt("option200", config.option200);
        config.option201 = json.optInt("option201", config.option201);
        config.option202 = json.optInt("option202", config.option202);
        config.option203 = json.optInt("option203", config.option203);
        config.option204 = json.optInt("option204", config.option204);
        config.connectionLimit = json.optInt("connectionLimit", config.connectionLimit);
        config.healthCheckIntervalMs = json.optInt("healthCheckIntervalMs", config.healthCheckIntervalMs);

        config.initMetric = json.optBoolean("initMetric", config.initMetric);
        config.eventConfig = json.optBoolean("eventConfig", config.eventConfig);
        JSONArray rules = json.optJSONArray("rules");
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                try {
                    Rule rule = new Rule(rules.getJSONObject(i));
                    if (rule.valid) {
                        config.rules.add(rule);
                    }
                } catch (Exception e) {
                    // Rule throws for missing keys.
                    CFMobileSdk.getInstance().reportError(ConfigFetcher.class, e);
                }
            }
        }

        config.refreshUrl = json.optString("refreshUrl", null);
        config.refreshPaths = toList(json.optJSONArray("refreshPaths"));
        config.refreshDelay = json.optLong("refreshDelay", config.refreshDelay);
        config.refreshInterval = json.optLong("refreshInterval", config.refreshInterval);

        config.valid = true;
        return config;
    }

    public static String[] toArray(JSONArray array) {
        List<String> list = toList(array);
        return list.toArray(new String[list.size()]);
    }

    public static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
