/* Stand-in for the Huawei Ads SDK (not served here): native ad request options. */
package com.huawei.hms.ads.nativead;

import com.huawei.hms.ads.VideoConfiguration;

public class NativeAdConfiguration {

    private final VideoConfiguration videoConfiguration;

    private NativeAdConfiguration(VideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    public static class Builder {
        private VideoConfiguration videoConfiguration;

        public Builder setVideoConfiguration(VideoConfiguration videoConfiguration) {
            this.videoConfiguration = videoConfiguration;
            return this;
        }

        public NativeAdConfiguration build() {
            return new NativeAdConfiguration(videoConfiguration);
        }
    }
}
