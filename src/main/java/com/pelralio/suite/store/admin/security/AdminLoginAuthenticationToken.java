/*
 * Unauthenticated carrier for an admin login attempt's username, password and secret key, which
 * AdminAuthenticationProvider reads. The constructor turns null inputs into empty strings and
 * trims only the username.
 */
package com.pelralio.suite.store.admin.security;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Jeton transitoire avant authentification (login + mot de passe + clé secrète).
 */
public class AdminLoginAuthenticationToken extends AbstractAuthenticationToken {

    private final String username;
    private final String password;
    private final String secretKey;

    public AdminLoginAuthenticationToken(String username, String password, String secretKey) {
        // Passing null gives the token an empty authority list.
        super(null);
        // Trimming here is what lets the provider's isEmpty check treat a blank username as empty;
        // the password and secret key are kept exactly as typed.
        this.username = username != null ? username.trim() : "";
        this.password = password != null ? password : "";
        this.secretKey = secretKey != null ? secretKey : "";
        // Marks the token as not yet authenticated, so only a provider's returned token counts as
        // an authenticated login.
        setAuthenticated(false);
    }

    public String getUsername() {
        return username;
    }

    @Override
    public Object getCredentials() {
        return password;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public Object getPrincipal() {
        // The principal is the trimmed username.
        return username;
    }
}
