package com.zennenix.sdk.model;

/**
 * Implemented by template pages: shows the pager arrows, 0 for right, 1 for both and 2 for left.
 */
public interface ZennenixVisibleInterface {
    void visible(int animIndex);
}
