/* Stand-in for the Facebook Audience Network SDK (not served here): a rewarded video that no network
   serves. loadAd() reports onAdLoaded on the main Looper; show() reports impression, the reward
   (onRewardedVideoCompleted) and closed the same way; destroy() invalidates it. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoAdListener listener;
    private RewardData rewardData;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void setRewardData(RewardData rewardData) {
        this.rewardData = rewardData;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                loaded = true;
                if (listener != null) listener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void show() {
        loaded = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                listener.onLoggingImpression(RewardedVideoAd.this);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
