package com.ralrolor.mobihelp.exception;

/**
 * A permission Mobihelp needs is not granted to the app.
 */
public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
