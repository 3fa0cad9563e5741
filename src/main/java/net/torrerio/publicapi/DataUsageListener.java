package net.torrerio.publicapi;

/**
 * Told the user's answer to the consent dialog: true when data usage was accepted and the service
 * was started.
 */
public interface DataUsageListener {

    void onDataUsageResult(boolean isServiceStarted);
}
