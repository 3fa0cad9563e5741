/* Stand-in for the Huawei Ads SDK (not served here): a loaded native ad. The stand-in's ads carry no content: every asset getter returns null. */
package com.huawei.hms.ads.nativead;

import com.huawei.hms.ads.Image;

public class NativeAd {

    public interface NativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    NativeAd() {
    }

    public String getTitle() {
        return null;
    }

    public String getAdSource() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public MediaContent getMediaContent() {
        return null;
    }

    public void destroy() {
    }
}
