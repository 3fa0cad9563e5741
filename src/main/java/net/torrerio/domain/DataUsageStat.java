package net.torrerio.domain;

import net.torrerio.utils.NetworkStatsType;

/**
 * Bytes received and sent over one network in the asked period.
 */
public class DataUsageStat {
    private final NetworkStatsType networkStatsType;
    private final long rxBytes;
    private final long txBytes;

    public DataUsageStat(NetworkStatsType networkStatsType, long rxBytes, long txBytes) {
        this.networkStatsType = networkStatsType;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public NetworkStatsType getNetworkStatsType() {
        return networkStatsType;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
