package com.mireto.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Portal configuration fetched by ConfigFetcher and cached as a serialized file by CFMobileSdk.
 * Times are milliseconds. Integer proxy options below zero are not sent to the native proxy.
 */
public class ProxyConfig implements Serializable {
    // state
    public boolean valid = false;
    public boolean enabled = false;
    public boolean fromCache = false;
    public boolean accelerated = false;
    public boolean refreshRequired = false;
    public boolean hibernate = false;

    // caching and fetch timing; cacheStart is the server time of the fetch
    public long cacheStart = 0;
    public long cacheLifetime = 0;
    public long fetchFrequency = 0;
    public long hibernateDuration = 0;
    public int accelerationGeneration = -1;

    // servers and routing
    public String[] cpxServers = new String[0];
    public String[] nProxies = new String[0];
    public int routingMode = RoutingMode.OFF;
    public Map<String, List<String>> hostRuleMap = new HashMap<>();
    public HostRules hostRules = null;
    // Handed to ProxyRouter as its mobile and its Wi-Fi blacklist, in this order.
    public List<String> whitelist = new ArrayList<>();
    public List<String> blacklist = new ArrayList<>();

    // SSL termination
    public String[] sslHosts = new String[0];
    public int certGeneration = 0;
    public boolean sslEnabled = false;
    public boolean sslOptionEnabled = false;

    // native proxy options
    public String debugLogFile = null;
    public boolean keepAliveEnabled = false;
    public boolean dnsCachingEnabled = false;
    public boolean option4Enabled = false;
    public boolean option13Enabled = false;
    public boolean npInfoHeader = false;
    public String stringOption11 = null;
    public String stringOption101 = null;
    public int option6 = -1;
    public int option7 = -1;
    public int option8 = -1;
    public int option9 = -1;
    public int option10 = -1;
    public int option11 = -1;
    public int option40 = -1;
    public int option50 = -1;
    public int option102 = 0;
    public int option200 = -1;
    public int option201 = -1;
    public int option202 = -1;
    public int option203 = -1;
    public int option204 = -1;
    // also the config fetch timeout
    public int connectionLimit = SdkConfig.getConnectTimeout();
    public int healthCheckIntervalMs = 0;

    // metrics: initMetric switches the exception store on, eventConfig the init-failure store
    public boolean initMetric = true;
    public boolean eventConfig = true;
    // response-metric rules, applied by StatsReporter
    public List<Rule> rules = new ArrayList<>();

    // periodic requests to refreshUrl + each path
    public String refreshUrl = null;
    public List<String> refreshPaths = new ArrayList<>();
    public long refreshDelay = 0;
    public long refreshInterval = 0;

    /**
     * Third-party hosts: in WHITELIST mode ProxyRouter treats these hosts and the domain as
     * matches, and the native proxy gets ruleString and the hosts after the rule map's hosts.
     */
    public static class HostRules implements Serializable {
        public String ruleString = "";
        public String domain = "";
        public List<String> hosts = new ArrayList<>();
    }

    /**
     * How hostRuleMap is read: OFF ignores it, BLACKLIST sends matching requests direct and
     * WHITELIST routes only matching requests.
     */
    public static final class RoutingMode {
        protected RoutingMode() {
        }

        public static final int OFF = 0;
        public static final int BLACKLIST = 1;
        public static final int WHITELIST = 2;
    }
}
