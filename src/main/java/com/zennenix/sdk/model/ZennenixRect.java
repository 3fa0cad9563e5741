package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A frame on a template image in pixels: x and y of the top-left corner, w and h its size.
 */
public class ZennenixRect implements Parcelable {
    private float x;
    private float y;
    private float w;
    private float h;

    public ZennenixRect() {
    }

    /**
     * Order must match writeToParcel: x, y, w, h.
     */
    protected ZennenixRect(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.w = in.readFloat();
        this.h = in.readFloat();
    }

    public static final Creator<ZennenixRect> CREATOR = new Creator<ZennenixRect>() {
        @Override
        public ZennenixRect createFromParcel(Parcel in) {
            return new ZennenixRect(in);
        }

        @Override
        public ZennenixRect[] newArray(int size) {
            return new ZennenixRect[size];
        }
    };

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getW() {
        return w;
    }

    public float getH() {
        return h;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setW(float w) {
        this.w = w;
    }

    public void setH(float h) {
        this.h = h;
    }

    /**
     * Sets all four values from a frame "x;y;w;h": "10;20;100;50" gives x=10, y=20, w=100, h=50.
     * A missing frame, any other part count, or a part that is no number leaves the rect as it is.
     */
    public void setFromFrame(String frame) {
        String[] parts = frame != null ? frame.split(";") : new String[0];
        if (parts.length != 4) {
            return;
        }
        try {
            final float x = Float.parseFloat(parts[0]);
            final float y = Float.parseFloat(parts[1]);
            final float w = Float.parseFloat(parts[2]);
            final float h = Float.parseFloat(parts[3]);
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies all four values from the given rect.
     */
    public void setAll(ZennenixRect rect) {
        this.x = rect.getX();
        this.y = rect.getY();
        this.w = rect.getW();
        this.h = rect.getH();
    }

    @Override
    public String toString() {
        return "ZennenixRect{" +
                "x=" + x +
                ", y=" + y +
                ", w=" + w +
                ", h=" + h +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.w);
        dest.writeFloat(this.h);
    }
}
