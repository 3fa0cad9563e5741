/*
 * Implements the bidding Callback for an AdColony manager. onResult requires a JSONObject, and
 * neither callback keeps state or calls the manager.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.listener.Callback;

import org.json.JSONObject;

class AdcolonyBiddingListener implements Callback {

    AdcolonyBiddingListener(AdcolonyBiddingManager manager) {

    }

    @Override
    public void onResult(Object object) {
        ((JSONObject)object).toString();
    }

    @Override
    public void onError(String error, Exception e) {
        e.getMessage();
    }

}
