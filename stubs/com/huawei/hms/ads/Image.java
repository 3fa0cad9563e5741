/* Stand-in for the Huawei Ads SDK (not served here): an image of a native ad (the stand-in's native ads carry none). */
package com.huawei.hms.ads;

import android.graphics.drawable.Drawable;

public class Image {

    private final Drawable drawable;

    public Image(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
