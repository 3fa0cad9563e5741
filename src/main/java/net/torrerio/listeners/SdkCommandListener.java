package net.torrerio.listeners;

import net.torrerio.domain.VlxSpeedTest;

public interface SdkCommandListener {

    void onDeviceStateRequested(String transactionId);

    void onSTFunctionTriggered(VlxSpeedTest speedTest, String transactionId);

    void onPromotionWidgetRequested(String htmlUrl, String appName, String htmlContent);
}
