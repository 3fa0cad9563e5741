/* Stand-in for the Criteo Publisher SDK (not served here): the view that shows an ad image, a plain
   FrameLayout; it keeps the media it is given (which has no image to draw). */
package com.criteo.publisher.advancednative;

import android.content.Context;
import android.widget.FrameLayout;

public class CriteoMediaView extends FrameLayout {
    CriteoMedia media;

    public CriteoMediaView(Context context) {
        super(context);
    }
}
