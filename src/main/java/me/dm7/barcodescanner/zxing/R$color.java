/*
 * Holds viewfinder color constants with the same values as the core package's color class.
 */
package me.dm7.barcodescanner.zxing;

public final class R$color {
    public static final int viewfinder_border = 2131099973;
    public static final int viewfinder_laser = 2131099974;
    public static final int viewfinder_mask = 2131099975;
}
