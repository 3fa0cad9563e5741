/* Stand-in for play-services-analytics' HitBuilders (not served here): builds the parameter map of a
 * screen-view hit, which the app hands to Tracker.send. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
