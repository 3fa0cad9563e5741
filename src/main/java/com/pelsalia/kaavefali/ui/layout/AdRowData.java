/*
 * Row model for an ad slot that carries only a fixed margin of 5 dp converted to pixels.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.util.TypedValue;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;

class AdRowData extends KaaveRowData {

    private int layoutMargin;
    public AdRowData(AdMediator.AdDetails adDetails) {
        // At a display density of 2.0 this gives 10 pixels; the int cast drops any fraction.
        layoutMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                ((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).getResources().getDisplayMetrics());
    }

    public int getLayoutMargin() {
        return layoutMargin;
    }

}
