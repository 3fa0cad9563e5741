/*
 * Single callback for a click, identified by an ad network string.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorClickListener {

    public void onClick(String adNetwork);
}
