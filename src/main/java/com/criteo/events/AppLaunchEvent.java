package com.criteo.events;

public class AppLaunchEvent extends Event {
    private String googleReferrer;

    public void setGoogleReferrer(String googleReferrer) {
        this.googleReferrer = googleReferrer;
    }

    String getGoogleReferrer() {
        return googleReferrer;
    }
}
