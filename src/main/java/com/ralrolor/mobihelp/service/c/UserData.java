package com.ralrolor.mobihelp.service.c;

/**
 * The user's e-mail address or name; what is not set stays as stored.
 */
public class UserData {
    private String email;
    private String name;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
