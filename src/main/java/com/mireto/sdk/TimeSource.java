package com.mireto.sdk;

/**
 * Clock behind SyncedClock. Times are milliseconds since the epoch.
 */
public interface TimeSource {

    long getTime(boolean forceMonotonic);

    void setServerTime(long serverTime);

    boolean hasServerTime();
}
