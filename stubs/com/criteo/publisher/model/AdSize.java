/* Stand-in for the Criteo Publisher SDK (not served here): a banner size in dp. */
package com.criteo.publisher.model;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
