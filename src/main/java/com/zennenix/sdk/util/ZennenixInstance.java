/*
 * Holds process-wide SDK state in one lazily created, double-checked singleton: the application
 * context, the launching intent, the API parameters parsed from it, init settings and a
 * template-visibility flag. Call setContext before setIntent, because setIntent parses the intent
 * with whatever context is stored at that moment. getParams parses again on demand when no
 * parameters were stored. Setting a non-null context also loads or creates a persistent device
 * identifier; it is kept in a static field that getUniqueID reads and that stays null until then.
 * getState and haveNetworkConnection query system services through the stored context.
 */
package com.zennenix.sdk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.model.ZennenixInitModel;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ZennenixInstance {
    private static final String TAG = "ZennenixInstance";
    /**
     * Volatile so the double-checked locking in sharedInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ZennenixInstance instance;
    protected String lastPushedTemplate;
    private Boolean didTemplateVisible = false;

    private Context context;
    private ZennenixAPIParams params;
    private ZennenixInitModel initParams;
    private Intent intent;

    /**
     * Static cache of the device identifier; null until setContext receives a non-null context.
     */
    private static String uniqueID = null;

    private ZennenixInstance() {
    }

    /**
     * Reads the identifier from shared preferences once per process. On first run it generates a
     * random UUID and writes it back with apply, which persists asynchronously. Synchronized on
     * the class so two threads cannot each generate a different ID. The stored value keeps the
     * lowercase form of UUID.toString; only the cached copy is upper-cased, so "ab12…" on disk
     * becomes "AB12…" in memory.
     */
    private synchronized static String getRandomUUID(Context mContext) {
        if (uniqueID == null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("ZENNENIX_UNIQUE_SP_ID", 0);
            uniqueID = sharedPreferences.getString("ZENNENIX_UNIQUE_SP_ID", null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ZENNENIX_UNIQUE_SP_ID", uniqueID);
                editor.apply();
            }
        }
        // A fixed English locale makes the upper-casing independent of the device language.
        uniqueID = uniqueID.toUpperCase(Locale.ENGLISH);
        return uniqueID;
    }

    public static String getUniqueID() {
        return uniqueID;
    }

    private void setParams(ZennenixAPIParams params) {
        this.params = params;

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static ZennenixInstance sharedInstance() {
        if (instance == null) {
            synchronized (ZennenixInstance.class) {
                if (instance == null) {
                    instance = new ZennenixInstance();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Boolean getDidTemplateVisible() {
        return didTemplateVisible;
    }

    public ZennenixInitModel getInitParams() {
        return initParams;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * When no parameters were stored, parses them from the current intent and context on every
     * call, without caching the result.
     */
    public ZennenixAPIParams getParams() {
        return params == null ? ZennenixAPIParams.loadParams(intent, context) : params;
    }

    /**
     * Scans running processes for one whose name equals this package. The first match that is
     * foreground or background decides the result. A null process list gives Unknown. No match, or
     * matches with any other importance, fall through to Service. Needs a non-null context.
     */
    public ZennenixConstant.ZennenixState getState() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                    return ZennenixConstant.ZennenixState.ZennenixStateForeground;
                } else if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND && processInfo.processName.equals(packageName)) {
                    return ZennenixConstant.ZennenixState.ZennenixStateBackground;
                }
            }
        } else {
            return ZennenixConstant.ZennenixState.ZennenixStateUnknown;
        }

        return ZennenixConstant.ZennenixState.ZennenixStateService;
    }

    public boolean haveNetworkConnection() {
        // Without a context there is no system service to ask, so this reports no connection.
        if (ZennenixInstance.sharedInstance().getContext() == null) {
            return false;
        }

        @SuppressLint("ServiceCast")
        ConnectivityManager cm =
                (ConnectivityManager) ZennenixInstance.sharedInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isWiFi = false;
        boolean isMobile = false;

        // Only Wi-Fi or mobile networks count. No active network, or an active network of any
        // other type, yields false.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                isWiFi = true;
            } else {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isMobile = true;
                }
            }
        }
        return isWiFi || isMobile;
    }

    /**
     * Call this before setIntent so that intent parsing sees this context.
     */
    public void setContext(Context context) {
        this.context = context;
        if (context != null)
            uniqueID = getRandomUUID(context);
    }

    public void setDidTemplateVisible(Boolean didTemplateVisible) {
        this.didTemplateVisible = didTemplateVisible;
    }

    public void setInitParams(ZennenixInitModel initParams) {
        this.initParams = initParams;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        // Parses with the context stored now; before setContext that context is null.
        setParams(ZennenixAPIParams.loadParams(this.intent, context));
    }

}
