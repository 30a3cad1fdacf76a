package com.dalvevia.scanner.api.authentication;

/**
 * Body of "api/authenticate"; a personal access token is sent as both username and password.
 */
public class Credentials {
    /**
     * Final and set only by the constructor, so a body cannot change once built.
     */
    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
