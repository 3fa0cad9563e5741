package com.ralrolor.mobihelp.e;

/**
 * States of the helpdesk account in which support is refused, with their messages.
 */
public enum AccountState {
    ACCOUNT_SUSPENDED("Your Mobihelp account has been suspended. Support is not available."),
    APP_DELETED("This app has been deleted from your Mobihelp portal. Support is not available.");

    private final String message;

    AccountState(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
