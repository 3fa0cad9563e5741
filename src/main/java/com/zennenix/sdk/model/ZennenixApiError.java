/*
 * Holds an API error's status code and message behind read-only accessors.
 */
package com.zennenix.sdk.model;

public class ZennenixApiError {

    private int statusCode;
    private String message;

    public String message() {
        return message;
    }

    public int status() {
        return statusCode;
    }

}
