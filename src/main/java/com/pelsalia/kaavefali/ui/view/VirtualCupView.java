/*
 * An image view that keeps itself square. In portrait its side equals its measured width; in any
 * other orientation it equals its measured height. The orientation is read from the application's
 * configuration.
 */
package com.pelsalia.kaavefali.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelsalia.kaavefali.KaaveFaliApplication;

public class VirtualCupView extends AppCompatImageView {

    public VirtualCupView(Context context) {
        super(context);
    }

    public VirtualCupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VirtualCupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super measures first so the measured size can be copied: in portrait, a measured 720x400
        // becomes 720x720.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        Configuration config = app.getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            int width =  getMeasuredWidth();
            setMeasuredDimension(width, width);
        }else{
            int height =  getMeasuredHeight();
            setMeasuredDimension(height, height);
        }
    }

}
