/*
 * Root of the config XML: a types element whose configList holds the EntertainmentTypeConfig
 * entries that loadConfig reads.
 */
package com.pelsalia.kaavefali.tellers;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "types")
public class EntertainmentTypeConfigMap {
    @ElementList
    private List<EntertainmentTypeConfig> configList;

    public List<EntertainmentTypeConfig> getConfigList() {
        return configList;
    }
}
