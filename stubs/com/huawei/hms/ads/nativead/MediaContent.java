/* Stand-in for the Huawei Ads SDK (not served here): the media of a native ad (the stand-in's native ads carry none). */
package com.huawei.hms.ads.nativead;

public class MediaContent {

    MediaContent() {
    }
}
