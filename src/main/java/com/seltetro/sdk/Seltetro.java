package com.seltetro.sdk;

/**
 * Holds the running SDK. Nothing in this app starts one, so getSdk returns null.
 */
public class Seltetro {
    private static SeltetroSdk sdk;

    public static SeltetroSdk getSdk() {
        return sdk;
    }
}
