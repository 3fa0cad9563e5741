/*
 * Holds view constants with the same values as the core package's id class.
 */
package me.dm7.barcodescanner.zxing;

public final class R$id {
    public static final int camera_preview = 2131296397;
    public static final int view_finder_view = 2131297189;
}
