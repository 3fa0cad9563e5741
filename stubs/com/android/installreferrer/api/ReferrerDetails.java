/* Stand-in for the Play Install Referrer client's details (com.android.installreferrer, not served here):
 * the client never has any to give (InstallReferrerClient). */
package com.android.installreferrer.api;

public class ReferrerDetails {
    private ReferrerDetails() {
    }

    public String getInstallReferrer() {
        return null;
    }

    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampSeconds() {
        return 0;
    }
}
