/* Stand-in for the Facebook Audience Network SDK (not served here): a native ad that no network serves.
   loadAd() reports onAdLoaded on the main Looper. The ad has empty text and no icon image (nothing is
   downloaded); a view registered for interaction reports onAdClicked when tapped. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {

    /** An ad image; the stand-in ad has none, so getAdIcon() answers null. */
    public static class Image {
        private int width;

        public int getWidth() {
            return width;
        }
    }

    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdTitle() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public Image getAdIcon() {
        return null;
    }

    /** No download here: the view is left without an image. */
    public void downloadAndDisplayImage(Image image, ImageView view) {
        view.setImageDrawable(null);
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        });
    }
}
