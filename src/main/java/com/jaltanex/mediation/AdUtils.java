package com.jaltanex.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.AdZoneResponse;

/**
 * Class checks, connection state and the frequency caps. Caps count shows under keys: "ZONE*zone"
 * per zone, "zone*placement" per item, "TAG*tag" per show tag; "NFFC*zone*placement" counts an
 * item's no-fills in a row and "RND*zone" the zone's randomized requests. Counters are kept in
 * preferences as "dayStart,dayCount,hourStart,hourCount,last".
 */
public class AdUtils {
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return 1 when a network connection is up, 0 otherwise
     */
    public static int getConnectionState(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected() ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Daily and hourly zone caps (-1 none); at show time (forLoad false) also the zone's minimum
     * interval between impressions.
     */
    public static boolean checkZoneLimits(AdZoneResponse zone, boolean forLoad) {
        long[] counter = getCounter("ZONE*" + zone.zoneId);
        return underCaps(counter, zone.dailyFrequencyCap, zone.hourlyFrequencyCap, forLoad ? 0 : zone.impressionInterval);
    }

    public static boolean checkTagLimits(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return true;
        }
        int[] caps = ConfigCache.getInstance().getTagCaps(tag);
        if (caps == null) {
            return true;
        }
        // Counted here, as the show follows a passed check.
        if (!underCaps(getCounter("TAG*" + tag), caps[0], caps[1], 0)) {
            return false;
        }
        updateCounters("TAG*" + tag);
        return true;
    }

    /**
     * The item's caps and interval; outside the retry stages (retry false) also its no-fill cap:
     * after nffCap no-fills in a row it rests nffTime minutes.
     */
    public static boolean checkItemLimits(AdMediatorZoneResponseItem item, boolean retry) {
        if (!underCaps(getCounter(item.zoneId + '*' + item.placementId), item.fcDaily, item.fcHourly, item.impInt)) {
            return false;
        }
        if (!retry && item.nffCap > 0) {
            long[] noFills = getCounter("NFFC*" + item.zoneId + "*" + item.placementId);
            return noFills[1] < item.nffCap || System.currentTimeMillis() - noFills[4] >= item.nffTime * 60 * 1000L;
        }
        return true;
    }

    /**
     * Whether this request of the zone takes part in the weight randomizer: the first rndCnt
     * requests of every rndInt seconds do.
     */
    public static boolean checkRequestLimit(AdZoneResponse zone) {
        if (zone.randomizerCount <= 0) {
            return false;
        }
        String key = "RND*" + zone.zoneId;
        long[] counter = getCounter(key);
        if (zone.randomizerInterval > 0 && System.currentTimeMillis() - counter[0] >= zone.randomizerInterval * 1000L) {
            resetZoneCounter(key);
            counter = getCounter(key);
        }
        if (counter[1] >= zone.randomizerCount) {
            return false;
        }
        updateCounters(key);
        return true;
    }

    public static void updateCounters(String key) {
        long[] counter = getCounter(key);
        counter[1]++;
        counter[3]++;
        counter[4] = System.currentTimeMillis();
        prefs().edit().putString(key, counter[0] + "," + counter[1] + "," + counter[2] + "," + counter[3] + "," + counter[4]).apply();
    }

    public static void resetZoneCounter(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * Caps below 0 are off, a cap of 0 allows nothing; interval is in seconds.
     */
    private static boolean underCaps(long[] counter, int daily, int hourly, int interval) {
        if (daily >= 0 && counter[1] >= daily) {
            return false;
        }
        if (hourly >= 0 && counter[3] >= hourly) {
            return false;
        }
        return interval <= 0 || System.currentTimeMillis() - counter[4] >= interval * 1000L;
    }

    private static long[] getCounter(String key) {
        long now = System.currentTimeMillis();
        long[] counter = {now, 0, now, 0, 0};
        String stored = prefs().getString(key, null);
        if (stored != null) {
            String[] parts = stored.split(",");
            for (int i = 0; i < parts.length && i < counter.length; i++) {
                counter[i] = Long.parseLong(parts[i]);
            }
        }
        if (now - counter[0] >= DAY) {
            counter[0] = now;
            counter[1] = 0;
        }
        if (now - counter[2] >= HOUR) {
            counter[2] = now;
            counter[3] = 0;
        }
        return counter;
    }

    private static SharedPreferences prefs() {
        return AdMediator.getInstance().getContext().getSharedPreferences("com.jaltanex.mediation.counters", Context.MODE_PRIVATE);
    }
}
