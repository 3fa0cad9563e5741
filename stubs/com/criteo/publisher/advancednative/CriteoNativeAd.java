/* Stand-in for the Criteo Publisher SDK (not served here): a native ad with empty texts and no images.
   createNativeRenderedView() runs the app's renderer, reports an impression, and reports a click when
   the view is tapped. */
package com.criteo.publisher.advancednative;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CriteoNativeAd {
    private final CriteoNativeAdListener listener;
    private final CriteoNativeRenderer renderer;
    private final CriteoMedia productMedia = new CriteoMedia();
    private final CriteoMedia advertiserLogoMedia = new CriteoMedia();

    CriteoNativeAd(CriteoNativeAdListener listener, CriteoNativeRenderer renderer) {
        this.listener = listener;
        this.renderer = renderer;
    }

    public String getTitle() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }

    public String getAdvertiserDomain() {
        return "";
    }

    public CriteoMedia getProductMedia() {
        return productMedia;
    }

    public CriteoMedia getAdvertiserLogoMedia() {
        return advertiserLogoMedia;
    }

    public View createNativeRenderedView(Context context, ViewGroup parent) {
        View view = renderer.createNativeView(context, parent);
        renderer.renderNativeView(new RendererHelper(), view, this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        listener.onAdImpression();
        return view;
    }
}
