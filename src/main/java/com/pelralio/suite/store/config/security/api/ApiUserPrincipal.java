/*
 * Immutable holder for an authenticated API user's id; the constructor rejects a null id, so
 * getUserId never returns null.
 */
package com.pelralio.suite.store.config.security.api;

import java.util.Objects;

/**
 * Utilisateur authentifié via JWT pour l'API REST.
 */
public final class ApiUserPrincipal {

    private final String userId;

    public ApiUserPrincipal(String userId) {
        this.userId = Objects.requireNonNull(userId, "userId");
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "ApiUserPrincipal{userId='" + userId + "'}";
    }
}
