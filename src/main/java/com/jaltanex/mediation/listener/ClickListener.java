/*
 * Notified with the ad id string whenever an ad is clicked.
 */
package com.jaltanex.mediation.listener;

public interface ClickListener {
    void onClick(final String adId);
}
