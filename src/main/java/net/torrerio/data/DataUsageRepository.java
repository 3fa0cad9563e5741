package net.torrerio.data;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import net.torrerio.domain.DataUsageStat;
import net.torrerio.utils.NetworkStatsType;

/**
 * Reads the device's traffic totals from NetworkStatsManager (API 23 and later).
 */
public class DataUsageRepository {

    /**
     * One entry per network: only networkStatsType, or every type when it is null. A network whose
     * totals cannot be read (no permission, no such network) is left out, so the list may be empty.
     */
    public static List<DataUsageStat> getDataUsage(Context context, NetworkStatsType networkStatsType, long millisInPast) {
        List<DataUsageStat> stats = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return stats;
        }

        NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        long end = System.currentTimeMillis();
        for (NetworkStatsType type : NetworkStatsType.values()) {
            if (networkStatsType != null && type != networkStatsType) {
                continue;
            }
            try {
                NetworkStats.Bucket bucket = manager.querySummaryForDevice(type.getNetworkType(), null, end - millisInPast, end);
                stats.add(new DataUsageStat(type, bucket.getRxBytes(), bucket.getTxBytes()));
            } catch (Exception ignored) {
            }
        }
        return stats;
    }
}
