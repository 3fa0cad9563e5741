/* Stand-in for the Huawei Ads SDK (not served here): request parameters; the app builds them empty. */
package com.huawei.hms.ads;

public class AdParam {

    private AdParam() {
    }

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
