/*
 * Handles the server reply to an impression post, tells CacheStore the impression went through,
 * and clears the dispatcher's sending flag.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.Callback;

import org.json.JSONObject;

class ImpressionCallback implements Callback {
    final AdEventDispatcher dispatcher;

    ImpressionCallback(AdEventDispatcher adEventDispatcher) {
        this.dispatcher = adEventDispatcher;
    }

    public void onResult(Object obj) {
        JSONObject response = (JSONObject) obj;
        response.toString();
        try {
            // Only the presence of "success" is checked, not its value; a reply without it is
            // turned into an exception that is printed and swallowed.
            if (response.has("success")) {
                CacheStore.getInstance().onImpressionSent();
            } else {
                throw new Exception("Impression response fail: " + response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared on success, on a reply without "success" and in onError, so every outcome leaves
        // the flag false.
        this.dispatcher.sending = false;
    }

    public void onError(String str, Exception exc) {
        this.dispatcher.sending = false;
    }
}
