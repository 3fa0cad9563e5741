/* Stand-in for the Criteo Publisher SDK (not served here): the native ad callbacks the app implements. */
package com.criteo.publisher.advancednative;

import com.criteo.publisher.CriteoErrorCode;

public interface CriteoNativeAdListener {
    void onAdReceived(CriteoNativeAd nativeAd);

    void onAdFailedToReceive(CriteoErrorCode errorCode);

    void onAdImpression();

    void onAdClicked();
}
