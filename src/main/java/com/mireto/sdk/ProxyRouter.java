/*
 * Decides, as a ProxySelector, whether each request goes through the configured proxy or connects
 * directly. select runs a chain of early exits (SDK not ready, router disabled, no proxy set, edge
 * host) and then calls shouldRoute. shouldRoute weighs the whitelist, the blacklist for the
 * current network type, third-party hosts and the host/path rules under the routing mode. Wildcard
 * strings become regexes through toPattern. Writers build fresh lists or maps and then assign them
 * to volatile fields, so select, which takes no lock, reads either the old or the new collection.
 * Fallback rules reach the installed instance through blacklistHost.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProxyRouter extends ProxySelector {
    public static final String LOG_TAG = ProxyRouter.class.getSimpleName();

    /**
     * Read on every shouldRoute call; its connection type picks the wifi or the mobile blacklist.
     */
    public NetworkMonitor networkState;

    /**
     * Consulted only in WHITELIST mode. It is not assigned in this class, and applyBlacklist
     * removes hosts from its set.
     */
    public ProxyConfig.HostRules thirdParty = null;
    public volatile boolean enabled = false;

    /**
     * Holds a ProxyConfig.RoutingMode value; applyBlacklist can switch it from OFF to BLACKLIST.
     */
    public int mode;
    /**
     * Keys are compiled host patterns, and an empty path list covers the whole host. Pattern has
     * no value equality, so helpers compare pattern text instead of using map lookups.
     */
    public volatile Map<Pattern, List<Pattern>> pathRulesByHost = new HashMap<>();
    public volatile List<Pattern> mobileBlacklist = new ArrayList<>();
    public volatile List<Pattern> wifiBlacklist = new ArrayList<>();
    public volatile List<Pattern> whitelist = new ArrayList<>();
    public HashSet<String> knownHosts = new HashSet<>();

    public CFMobileSdk sdkCore;

    /**
     * Empty until setProxy runs, then holds zero or one proxy. select returns this list itself
     * when routing.
     */
    public volatile List<Proxy> cpxProxies = new ArrayList<>();
    /**
     * Holds only Proxy.NO_PROXY, and is the answer for every direct outcome, including errors.
     */
    public List<Proxy> directProxies = new ArrayList<>();

    public ProxyRouter(CFMobileSdk sdkCore,
                       NetworkMonitor networkMonitor,
                       int mode,
                       Map<String, List<String>> pathRulesByHost,
                       List<String> mobileBlacklist,
                       List<String> wifiBlacklist) {
        // Null collections count as empty here; updateConfig has no such guard.
        if (pathRulesByHost == null) {
            pathRulesByHost = new HashMap<>();
        }

        if (mobileBlacklist == null) {
            mobileBlacklist = new ArrayList<>();
        }

        if (wifiBlacklist == null) {
            wifiBlacklist = new ArrayList<>();
        }

        this.sdkCore = sdkCore;
        this.networkState = networkMonitor;
        this.mode = mode;

        // Host/path rules are compiled only outside OFF mode, while both network blacklists below
        // are compiled in every mode.
        if (this.mode != ProxyConfig.RoutingMode.OFF) {
            for (Map.Entry<String, List<String>> e : pathRulesByHost.entrySet()) {
                String host = e.getKey();
                List<String> patterns = e.getValue();

                List<Pattern> pathRegex = new ArrayList<>();
                for (int j = 0; j < patterns.size(); j++) {
                    pathRegex.add(toPattern(patterns.get(j)));
                }

                this.pathRulesByHost.put(toPattern(host), pathRegex);
            }
        }

        for (String radioRegex : mobileBlacklist) {
            this.mobileBlacklist.add(toPattern(radioRegex));
        }

        for (String wifiRegex : wifiBlacklist) {
            this.wifiBlacklist.add(toPattern(wifiRegex));
        }

        directProxies.add(Proxy.NO_PROXY);
    }

    /**
     * Acts only when the JVM-wide default ProxySelector is a ProxyRouter; otherwise the call does
     * nothing.
     */
    public static void blacklistHost(String host, int listType) {
        ProxySelector selector = ProxySelector.getDefault();

        if (selector != null && selector instanceof ProxyRouter) {
            ((ProxyRouter) selector).applyBlacklist(host, listType);
        }
    }

    /**
     * Deduplicates by pattern text. For example, adding a second pattern with text ^a\.com$ leaves
     * the list unchanged.
     */
    public static void addPattern(List<Pattern> patterns, Pattern newPattern) {
        String newPatternString = newPattern.toString();

        for (Pattern pattern : patterns) {
            String patternString = pattern.toString();

            if (patternString.equals(newPatternString)) {
                return;
            }
        }

        patterns.add(newPattern);
    }

    /**
     * With add true, a key whose text already exists is kept together with its path list;
     * otherwise the key is added with an empty list, covering the whole host. With add false, the
     * key with matching text is removed along with its paths. Returning right after the remove
     * keeps the keySet loop from continuing over a modified map.
     */
    public static void updatePattern(Map<Pattern, List<Pattern>> patternMap, Pattern updatePattern, boolean add) {
        String updatePatternString = updatePattern.toString();

        // Find existing pattern
        for (Pattern key : patternMap.keySet()) {
            String keyPatternString = key.toString();

            if (keyPatternString.equals(updatePatternString)) {
                if (!add) {
                    // Remove the key
                    patternMap.remove(key);
                }

                // Key already exists
                return;
            }
        }

        if (add) {
            // Key not found, add the pattern
            patternMap.put(updatePattern, new ArrayList<Pattern>());
        }
    }

    /**
     * Case-insensitive substring test, so longer names containing either marker also match. A null
     * host throws here, and select's catch turns that into a direct connection.
     */
    public static boolean isEdgeHost(String hostname) {
        return hostname.toLowerCase().contains("proxy-edge.example")
                || hostname.toLowerCase().contains("proxy-edge-alt.example");
    }

    /**
     * Builds an anchored, lower-cased regex. '*' becomes a one-or-more run of letters, digits and
     * separators including '.' and '/', and literal '.' and '/' are escaped. Other characters,
     * regex metacharacters included, are copied as-is. For example, "*.foo.com" matches
     * "api.foo.com" and "a.b.foo.com" but not "foo.com". shouldRoute lower-cases hosts but not
     * paths, so capitals in a path match only where '*' covers them.
     */
    public static Pattern toPattern(String regex) {
        StringBuilder sb = new StringBuilder();
        sb.append("^");
        for (char c : regex.toLowerCase().toCharArray()) {
            switch (c) {
                case '*':
                    sb.append("[a-zA-Z0-9-_\\.\\/]+");
                    break;
                case '.':
                    sb.append("\\.");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                default:
                    sb.append(c);
            }
        }
        sb.append("$");
        return Pattern.compile(sb.toString());
    }

    /**
     * All patterns are compiled into locals before any field is assigned, so a bad pattern throws
     * and leaves the old config in place. A null blacklist, or null path rules outside OFF mode,
     * throws. The rules map is replaced whole, which drops hosts added earlier by applyBlacklist;
     * the whitelist and thirdParty are left untouched.
     */
    public final synchronized void updateConfig(int mode,
                                                Map<String, List<String>> pathRulesByHost,
                                                List<String> mobileBlacklist,
                                                List<String> wifiBlacklist) {
        Map<Pattern, List<Pattern>> patternPathRules = new HashMap<>();
        List<Pattern> patternMobileBlacklist = new ArrayList<>();
        List<Pattern> patternWifiBlacklist = new ArrayList<>();

        if (mode != ProxyConfig.RoutingMode.OFF) {
            for (Map.Entry<String, List<String>> e : pathRulesByHost.entrySet()) {
                String host = e.getKey();
                List<String> patterns = e.getValue();

                List<Pattern> pathRegex = new ArrayList<>();

                for (int j = 0; j < patterns.size(); j++) {
                    pathRegex.add(toPattern(patterns.get(j)));
                }

                patternPathRules.put(toPattern(host), pathRegex);
            }
        }

        for (String radioRegex : mobileBlacklist) {
            patternMobileBlacklist.add(toPattern(radioRegex));
        }

        for (String wifiRegex : wifiBlacklist) {
            patternWifiBlacklist.add(toPattern(wifiRegex));
        }

        this.mode = mode;
        this.pathRulesByHost = patternPathRules;
        this.mobileBlacklist = patternMobileBlacklist;
        this.wifiBlacklist = patternWifiBlacklist;
    }

    /**
     * A null proxy stores an empty list, which makes hasProxy false and sends all traffic direct.
     */
    public final void setProxy(Proxy cpxProxy) {
        List<Proxy> proxies = new ArrayList<>();

        if (cpxProxy != null) {
            proxies.add(cpxProxy);
            StringBuilder sb = new StringBuilder();
            sb.append("CProxy at address ")
                    .append(cpxProxy.toString())
                    .append(" added");
        }
        this.cpxProxies = proxies;
    }

    /**
     * The old whitelist is replaced as a whole once all patterns compile, and duplicate strings
     * are compiled only once.
     */
    public final void setWhitelist(List<String> whitelist) {
        List<Pattern> patterns = new ArrayList<>();
        HashSet<String> whitelistSet = new HashSet<>();

        for (String regex : whitelist) {
            // Duplicates are detected on the raw string, so "A.com" and "a.com" both compile to
            // the same lower-cased pattern.
            if (!whitelistSet.contains(regex)) {
                patterns.add(toPattern(regex));
                whitelistSet.add(regex);
            }
        }
        this.whitelist = patterns;
    }

    public final synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return whether a proxy has been set
     */
    public final boolean hasProxy() {
        return cpxProxies.size() > 0;
    }

    /**
     * A whitelist match routes at once and beats every blacklist. Next, a match in the current
     * network's blacklist refuses routing. Then, in WHITELIST mode, third-party hosts count as
     * listed; otherwise the host/path rules decide. At the end, BLACKLIST mode sends listed hosts
     * direct, WHITELIST mode sends unlisted hosts direct, and OFF routes everything that got this
     * far.
     */
    public final boolean shouldRoute(String host, String path) {
        for (Pattern whitelistPattern : whitelist) {
            if (whitelistPattern.matcher(host.toLowerCase()).matches()) {
                return true;
            }
        }

        boolean blacklisted = false;
        List<Pattern> blacklistToUse;

        // Any connection type other than WIFI uses the mobile list.
        if (networkState.connectionType == NetworkUtils.NetworkType.WIFI) {
            blacklistToUse = wifiBlacklist;
        } else {
            blacklistToUse = mobileBlacklist;
        }

        for (Pattern blacklistPattern : blacklistToUse) {
            if (blacklistPattern.matcher(host.toLowerCase()).matches()) {
                return false;
            }
        }

        // Host membership is an exact, case-sensitive test, while the domain comparison ignores
        // case.
        if ((mode == ProxyConfig.RoutingMode.WHITELIST)
                && (thirdParty != null)
                && ((thirdParty.hosts.contains(host))
                || (thirdParty.domain.equalsIgnoreCase(host)))) {

            // A third-party host still goes direct when acceleration is on and the SSL accelerator
            // will not terminate it.
            if ((thirdParty.hosts.contains(host))
                    && (CFMobileSdk.getInstance().isAccelerated())
                    && (!CFMobileSdk.getInstance().sslAccelerator.shouldTerminate(host))) {

                // Third-party host that the accelerator does not handle
                return false;
            }

            blacklisted = true;
        }

        // Without a third-party match, check the host/path rules
        if (!blacklisted && (mode != ProxyConfig.RoutingMode.OFF)) {
            // Reads the volatile map once, so the loop works on a single snapshot even if a writer
            // swaps the map meanwhile.
            Map<Pattern, List<Pattern>> rules = pathRulesByHost;
            // Only the first matching host pattern in HashMap iteration order is checked. For
            // example, with {^a\.com$: [^\/x$]}, host "A.com" with path "/x" is listed, while path
            // "/y" breaks out unlisted.
            for (Pattern hostPattern : rules.keySet()) {
                if (hostPattern.matcher(host.toLowerCase()).matches()) {
                    if (0 < rules.get(hostPattern).size()) {
                        for (Pattern pathPattern : rules.get(hostPattern)) {
                            if (pathPattern.matcher(path).matches()) {
                                blacklisted = true;
                                break;
                            }
                        }
                    } else {
                        blacklisted = true;
                    }
                    break;
                }
            }
        }

        if ((mode == ProxyConfig.RoutingMode.BLACKLIST) && (blacklisted)) {
            return false;
        } else if ((mode == ProxyConfig.RoutingMode.WHITELIST) && (!blacklisted)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the full select decision for the URL. Direct outcomes use NO_PROXY, whose type is
     * DIRECT, so they give false, as does a URL that is not a valid URI.
     */
    public final boolean usesHttpProxy(URL url) {
        try {
            List<Proxy> proxies = select(url.toURI());
            if ((0 < proxies.size())
                    && (proxies.get(0).type() == Proxy.Type.HTTP)) {
                return true;
            }
        } catch (URISyntaxException e) {
            // pass
        }

        return false;
    }

    /**
     * Synchronized with updateConfig, which rewrites the same fields. Each rule collection is
     * copied, changed and then assigned, because select reads without a lock.
     */
    public final synchronized void applyBlacklist(String hostVal, int listType) {
        knownHosts.add(hostVal);

        // Once removed, the host no longer counts as a third-party host in shouldRoute's WHITELIST
        // branch.
        if ((thirdParty != null) && (thirdParty.hosts.contains(hostVal))) {
            StringBuilder sb = new StringBuilder();
            sb.append("Removing ").append(hostVal).append(" from third party whitelist.");
            thirdParty.hosts.remove(hostVal);
        }

        Pattern pattern = toPattern(hostVal);
        Map<Pattern, List<Pattern>> rules = new HashMap<>(this.pathRulesByHost);

        // Any other listType only records the host and removes it from the third-party set.
        switch (listType) {
            // In every mode the aim is that the host is no longer routed. OFF becomes BLACKLIST
            // with the host added, WHITELIST drops the host's key, and BLACKLIST adds the host.
            // Matching is by pattern text, so a host covered only by a wildcard key such as
            // *.foo.com is not removed in WHITELIST mode.
            case BlacklistType.GENERAL:
                if (mode == ProxyConfig.RoutingMode.OFF) {
                    StringBuilder genSb1 = new StringBuilder();
                    genSb1.append("Blacklisting ").append(hostVal).append(".");
                    updatePattern(rules, pattern, true);
                    this.pathRulesByHost = rules;
                    mode = ProxyConfig.RoutingMode.BLACKLIST;
                } else if (mode == ProxyConfig.RoutingMode.WHITELIST) {
                    StringBuilder remSb = new StringBuilder();
                    remSb.append("Removing ").append(hostVal).append(" from whitelist.");
                    updatePattern(rules, pattern, false);
                    this.pathRulesByHost = rules;
                } else if (mode == ProxyConfig.RoutingMode.BLACKLIST) {
                    StringBuilder genSb2 = new StringBuilder();
                    genSb2.append("Adding ").append(hostVal).append(" to blacklist.");
                    updatePattern(rules, pattern, true);
                    this.pathRulesByHost = rules;
                }
                break;
            // Network blacklists are checked in every mode, so this stops routing for the host on
            // that network type unless the whitelist matches it.
            case BlacklistType.MOBILE:
                StringBuilder mSb = new StringBuilder();
                mSb.append("Adding ").append(hostVal).append(" to mobile blacklist.");
                List<Pattern> mobile = new ArrayList<>(this.mobileBlacklist);
                addPattern(mobile, pattern);
                this.mobileBlacklist = mobile;
                break;
            case BlacklistType.WIFI:
                StringBuilder wSb = new StringBuilder();
                wSb.append("Adding ").append(hostVal).append(" to wifi blacklist.");
                List<Pattern> wifi = new ArrayList<>(this.wifiBlacklist);
                addPattern(wifi, pattern);
                this.wifiBlacklist = wifi;
                break;
        }
    }

    //------- ProxySelector implementation ------//

    @Override
    public List<Proxy> select(URI uri) {
        // Each guard returns directProxies: no URI, SDK not initialized, a refresh pending while
        // not accelerated, router disabled, no proxy, an edge host, or a refusal from shouldRoute.
        // Only when all guards pass is the proxy list returned.
        try {
            if (uri == null) {
                return directProxies;
            }

            // Check for basic settings
            if (!sdkCore.initialized) {
                return directProxies;
            }

            if ((!sdkCore.isAccelerated()) && (sdkCore.pendingRefresh)) {
                return directProxies;
            }

            String urlStr = uri.toString();
            String host = uri.getHost();
            String path = uri.getPath();

            if (urlStr == null) {
                return directProxies;
            }

            if (!enabled) {
                return directProxies;
            }

            if (!hasProxy()) {
                return directProxies;
            }

            if (isEdgeHost(host)) {
                return directProxies;
            }

            urlStr.contains("_edge_/_keepalive_");

            // Apply whitelist, blacklist and routing mode rules
            if (!shouldRoute(host, path)) {
                return directProxies;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Returning CPX port: ")
                    .append(cpxProxies.get(0))
                    .append(" for request: ")
                    .append(urlStr);

            return cpxProxies;
        } catch (Exception e) {
            SdkLogger.logDebug(LOG_TAG, "Error routing request", e);
            CFMobileSdk.getInstance().reportError(ProxyRouter.class, e);
            // safe fallback
            return directProxies;
        }
    }

    /**
     * State is left unchanged, so the same proxy is offered again on the next select.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

    /**
     * Integer codes passed to applyBlacklist; Rule.FallbackType.toListType produces them, and uses
     * 0 for none.
     */
    public static final class BlacklistType {
        protected BlacklistType() {
        }

        public static final int GENERAL = 1;
        public static final int MOBILE = 2;
        public static final int WIFI = 3;

        public static final int[] VALUES = {GENERAL, MOBILE, WIFI};

        public static int[] values() {
            return VALUES.clone();
        }
    }
}
