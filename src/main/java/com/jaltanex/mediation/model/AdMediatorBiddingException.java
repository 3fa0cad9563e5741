/*
 * Exception that carries a bidding server's response code and its raw JSON body.
 */
package com.jaltanex.mediation.model;

import org.json.JSONObject;

public class AdMediatorBiddingException extends Exception {

    public int serverResponseCode;
    public JSONObject response;

    /**
     * No message is passed to the superclass, so getMessage returns null; the details live only in
     * the two public fields.
     */
    public AdMediatorBiddingException(final int serverCode, final JSONObject rawResponse) {
        String.valueOf(serverCode);
        String.valueOf(rawResponse);
        this.serverResponseCode = serverCode;
        this.response = rawResponse;
    }

}
