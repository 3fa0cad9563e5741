/*
 * Holds the container of a native ad row so the row can be collapsed.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.view.View;
import android.widget.RelativeLayout;

import com.pelsalia.kaavefali.R;

class NativeAdRowViewHolder extends KaaveRowViewHolder {

    RelativeLayout nativeRowContainer;

    public NativeAdRowViewHolder(View v) {
        super(v);

        if (v != null) {

            nativeRowContainer = v.findViewById(R.id.native_row_container);
        }
    }

    void hideAll() {
        // GONE takes the row out of layout, so it occupies no space.
        nativeRowContainer.setVisibility(View.GONE);
    }

}
