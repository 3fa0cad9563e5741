/* Stand-in for the Facebook Audience Network SDK (not served here): an ad error with its message.
   The stand-in ads always load, so nothing creates one here; the type is what the listeners receive. */
package com.facebook.ads;

public class AdError {
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
