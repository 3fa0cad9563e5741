package net.torrerio.listeners;

public interface CommandListener {

    void onRealtimeTrackingTriggered(long duration, String uploadUrl);

    void onRealtimeTrackingStopped();

    void onMonitoringModeTriggered(long duration, String uploadUrl);
}
