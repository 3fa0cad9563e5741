package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {
	public AspectRatioImageView(Context context) { 
        super(context); 
    } 

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
 
    /**
     * Without a drawable of known size, the default measurement is used. For example, a 400x200 drawable at width 1080
     * measures 1080x540. Multiplying before dividing keeps integer precision.
     */
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Get the width measurement 
        int width = MeasureSpec.getSize(widthMeasureSpec); 
        // Set the exact width and a height that keeps the drawable's aspect ratio
        setMeasuredDimension(width, getDrawable().getIntrinsicHeight() * width / getDrawable().getIntrinsicWidth()); 
    } 

}
