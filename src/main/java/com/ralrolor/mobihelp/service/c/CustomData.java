package com.ralrolor.mobihelp.service.c;

/**
 * One custom data pair for tickets; a sensitive value is kept like any other.
 */
public class CustomData {
    private String key;
    private String value;
    private boolean sensitive;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
