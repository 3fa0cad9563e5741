/* Stand-in for the Criteo Publisher SDK (not served here): an ad image; the stand-in ads carry none. */
package com.criteo.publisher.advancednative;

public class CriteoMedia {
    CriteoMedia() {
    }
}
