/* Stand-in for AppGallery Connect Remote Config's fetched values (not served here): the key/value pairs a
 * fetch returned, ready for AGConnectConfig.apply. */
package com.huawei.agconnect.remoteconfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ConfigValues {
    final Map<String, String> values;

    ConfigValues(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }
}
