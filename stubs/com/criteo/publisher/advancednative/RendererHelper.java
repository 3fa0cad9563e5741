/* Stand-in for the Criteo Publisher SDK (not served here): puts an ad's media into a media view. */
package com.criteo.publisher.advancednative;

public class RendererHelper {
    RendererHelper() {
    }

    public void setMediaInView(CriteoMedia media, CriteoMediaView mediaView) {
        mediaView.media = media;
    }
}
