/*
 * Holds the merged preview layout constant, equal in value to the core package's.
 */
package me.dm7.barcodescanner.zxing;

public final class R$layout {
    public static final int merge_camera_preview_view_finder = 2131492995;
}
