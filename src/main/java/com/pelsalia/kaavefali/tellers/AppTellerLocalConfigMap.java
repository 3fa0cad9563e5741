/*
 * Root tellers element read by AppTeller.loadTellerConfig; configList holds one tellerConfig entry
 * per teller.
 */
package com.pelsalia.kaavefali.tellers;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tellers")
public class AppTellerLocalConfigMap {
    @ElementList
    private List<AppTellerLocalConfig> configList;

    public List<AppTellerLocalConfig> getConfigList() {
        return configList;
    }
}
