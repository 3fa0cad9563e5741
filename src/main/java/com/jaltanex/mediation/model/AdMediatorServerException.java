/*
 * Exception carrying a response code plus an error code and message parsed from a JSON body with
 * the keys Error and Message.
 */
package com.jaltanex.mediation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMediatorServerException extends Exception {


    public String ErrorCode;
    public String ErrorMessage;
    public int ServerResponseCode;


    public AdMediatorServerException(int responseCode, String responseString) {
        String.valueOf(responseCode);

        ServerResponseCode = responseCode;
        this.ErrorCode = "0";
        this.ErrorMessage = "";

        // When the body is not valid JSON, the exception is printed, ErrorCode stays "0" and
        // ErrorMessage stays empty.
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            this.ErrorCode = jsonObject.optString("Error", "0");
            this.ErrorMessage = jsonObject.optString("Message", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
