/* Stand-in for the Tapjoy SDK (not served here): privacy settings; each is recorded like the other
   Tapjoy analytics calls (Tapjoy.RECORDED and the log). */
package com.tapjoy;

public class TJPrivacyPolicy {

    TJPrivacyPolicy() {
    }

    public void setBelowConsentAge(boolean isBelowConsentAge) {
        Tapjoy.record("setBelowConsentAge " + isBelowConsentAge);
    }

    public void setUserConsent(String value) {
        Tapjoy.record("privacyPolicy.setUserConsent " + value);
    }

    public void setUSPrivacy(String privacyValue) {
        Tapjoy.record("setUSPrivacy " + privacyValue);
    }
}
