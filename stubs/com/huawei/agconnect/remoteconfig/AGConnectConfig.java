/* Stand-in for AppGallery Connect Remote Config (not served here): it serves the defaults the app sets
 * from its XML defaults resource (<entry><key/><value/></entry> pairs, read with the context given to
 * AGConnectInstance.initialize); fetch completes successfully with those defaults and apply makes them the
 * active values. No network access. */
package com.huawei.agconnect.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class AGConnectConfig {
    private static final String TAG = "AGConnectConfig";
    private static final AGConnectConfig INSTANCE = new AGConnectConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> applied = new HashMap<>();

    private AGConnectConfig() {
    }

    public static AGConnectConfig getInstance() {
        return INSTANCE;
    }

    public void applyDefault(int resourceId) {
        AGConnectInstance agc = AGConnectInstance.getInstance();
        if (agc == null) {
            Log.w(TAG, "applyDefault before AGConnectInstance.initialize: ignored");
            return;
        }
        Context context = agc.getContext();
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText().trim();
                } else if (event == XmlResourceParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) read.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "could not read defaults", e);
            return;
        }
        synchronized (this) {
            defaults.putAll(read);
        }
        Log.i(TAG, "defaults set: " + read);
    }

    /** There is no server here: a fetch returns the defaults. The interval is not needed. */
    public synchronized Task<ConfigValues> fetch(long minimumIntervalSeconds) {
        Log.i(TAG, "fetch: serving the defaults");
        return Tasks.fromResult(new ConfigValues(defaults));
    }

    public synchronized void apply(ConfigValues values) {
        applied.clear();
        applied.putAll(values.values);
    }

    public Boolean getValueAsBoolean(String key) {
        String v = get(key).toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }

    public Long getValueAsLong(String key) {
        try {
            return Long.parseLong(get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getValueAsString(String key) {
        return get(key);
    }

    private synchronized String get(String key) {
        String v = applied.containsKey(key) ? applied.get(key) : defaults.get(key);
        return v == null ? "" : v;
    }
}
