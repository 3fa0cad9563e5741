/*
 * Holds int constants naming integer resources for viewfinder border length and width.
 */
package me.dm7.barcodescanner.zxing;

public final class R$integer {
    public static final int viewfinder_border_length = 2131361822;
    public static final int viewfinder_border_width = 2131361823;
}
