/*
 * Plain holder for an access token's id, name, expiry time and secret value, read and written
 * through getters and setters that make no checks.
 */
package com.dalvevia.scanner.api.account;

import java.time.Instant;

/**
 * A personal access token; the token value itself is only known right after its creation.
 */
public class AccessToken {
    private long id;
    private String name;
    /**
     * An Instant, so it names an absolute point in time with no time zone attached.
     */
    private Instant expiration;
    /**
     * The secret itself; whoever holds it can authenticate, so keep it out of logs and messages.
     */
    private String token;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getExpiration() {
        return expiration;
    }

    public void setExpiration(Instant expiration) {
        this.expiration = expiration;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
