/* Stand-in for the Facebook Audience Network SDK (not served here): the AdChoices badge, a plain empty
   FrameLayout placed where the app puts it. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
