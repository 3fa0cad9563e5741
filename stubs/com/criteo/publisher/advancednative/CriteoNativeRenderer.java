/* Stand-in for the Criteo Publisher SDK (not served here): the app's renderer that creates and fills the
   native ad view. */
package com.criteo.publisher.advancednative;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface CriteoNativeRenderer {
    View createNativeView(Context context, ViewGroup parent);

    void renderNativeView(RendererHelper helper, View nativeView, CriteoNativeAd nativeAd);
}
