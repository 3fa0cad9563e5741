/*
 * Shared RecyclerView holder base, so adapters can return any of the row holder subclasses.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class KaaveRowViewHolder extends RecyclerView.ViewHolder {

    public KaaveRowViewHolder(View v) {
        super(v);
    }
}
