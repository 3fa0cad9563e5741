/* Stand-in for the Vungle 6.x SDK (not served here): result of Vungle.loadAd. */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
