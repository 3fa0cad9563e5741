package com.ralrolor.mobihelp.exception;

/**
 * A permission Mobihelp needs is not granted to the app.
 */
public class MissingPermissionException extends Exception {

    public MissingPermissionException(String message) {
        super(message);
    }
}
