/*
 * Draws the drawer arrow icon in red and, while the badge flag is set, adds a filled red dot near
 * its top-left corner.
 */
package com.pelsalia.kaavefali.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import com.pelsalia.kaavefali.R;

/**
 * Shows an extra red dot on the top-left of our menu
 */
public class BadgedDrawerArrowDrawable extends DrawerArrowDrawable {

    private boolean badge=false;

    public BadgedDrawerArrowDrawable(Context context) {
        super(context);
        setColor(context.getResources().getColor(R.color.red));
    }

    /**
     * Takes effect on the next draw; this setter does not invalidate the drawable.
     */
    public void setBadge(boolean badge){
        this.badge = badge;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (badge) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            paint.setTextSize(60);
            // The centre is width/20 on both axes and the radius is width/10. With 48px bounds
            // that gives centre (2.4, 2.4) and radius 4.8, so part of the dot falls outside the
            // top-left edge.
            canvas.drawCircle(getBounds().width()/20f, getBounds().width()/20f, getBounds().width()/10f, paint);
        }
    }
}
