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
