/* Stand-in for the Unity Ads 3.x SDK (not served here): mediation metadata (impression ordinals). */
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData extends MetaData {

    public MediationMetaData(Context context) {
        super(context);
    }

    public void setOrdinal(int ordinal) {
        set("mediation.ordinal", ordinal);
    }

    public void setMissedImpressionOrdinal(int missedImpressionOrdinal) {
        set("mediation.missedImpressionOrdinal", missedImpressionOrdinal);
    }
}
