package com.ralrolor.mobihelp.service.c;

/**
 * A breadcrumb.
 */
public class Breadcrumb {
    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
