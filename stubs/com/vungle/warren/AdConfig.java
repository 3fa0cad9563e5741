/* Stand-in for the Vungle 6.x SDK (not served here): playback options passed to Vungle.playAd. */
package com.vungle.warren;

public class AdConfig {

    private boolean backButtonImmediatelyEnabled;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }
}
