/* Stand-in for the Unity Ads 3.x SDK (not served here): key/value metadata; commit() writes the values to
   the log. */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        Log.d("UnityAdsStub", "metadata commit " + values);
    }
}
