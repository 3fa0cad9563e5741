/* Stand-in for the Play Install Referrer client's listener (com.android.installreferrer, not served here). */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
