package net.torrerio.listeners;

public interface ScreenStateListener {

    void onSettingChanged(String action, boolean enabled);
}
