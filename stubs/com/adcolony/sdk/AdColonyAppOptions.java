/* Stand-in for the AdColony 4.x SDK (not served here): app options holding the user id and the privacy
   settings the app gives it, in memory. */
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    private String userId;
    private final Map<String, Boolean> frameworkRequired = new HashMap<>();
    private final Map<String, String> consent = new HashMap<>();

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public String getUserID() {
        return userId;
    }

    public void setPrivacyFrameworkRequired(String framework, boolean required) {
        frameworkRequired.put(framework, required);
    }

    public void setPrivacyConsentString(String framework, String consentString) {
        consent.put(framework, consentString);
    }
}
