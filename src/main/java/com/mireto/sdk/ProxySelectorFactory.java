package com.mireto.sdk;

import java.net.ProxySelector;
import java.util.List;
import java.util.Map;

/**
 * Builds the ProxyRouter on the first InitTask run and installs it as the process-wide default
 * ProxySelector. Later runs update the router through ProxyRouter.updateConfig.
 */
public final class ProxySelectorFactory {
    public final CFMobileSdk sdk;
    public final ConfigFetcher configFetcher;
    public final int port;
    public final int mode;
    public final Map<String, List<String>> hostRuleMap;
    public final List<String> whitelist;
    public final List<String> blacklist;

    public ProxySelectorFactory(CFMobileSdk sdk, ConfigFetcher configFetcher, int port, int mode,
                                Map<String, List<String>> hostRuleMap, List<String> whitelist, List<String> blacklist) {
        this.sdk = sdk;
        this.configFetcher = configFetcher;
        this.port = port;
        this.mode = mode;
        this.hostRuleMap = hostRuleMap;
        this.whitelist = whitelist;
        this.blacklist = blacklist;
    }

    /**
     * port is the native proxy's; an invalid port (-2 without the library) leaves the router
     * without a proxy, so every request goes direct.
     */
    public final ProxyRouter create() {
        ProxyRouter router = new ProxyRouter(sdk, new NetworkMonitor(sdk.context), mode, hostRuleMap, whitelist, blacklist);
        router.setProxy(ProxyPortEncoder.encode(port));
        ProxySelector.setDefault(router);
        return router;
    }
}
