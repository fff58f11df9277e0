/*
 * Reads the current Spring Security authentication and returns it only when its principal is an
 * ApiUserPrincipal. The user-id and isAuthenticated helpers both go through currentPrincipal, so
 * each call reads the thread's security context again.
 */
package com.pelralio.suite.store.config.security.api;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class ApiSecurityContext {

    private ApiSecurityContext() {
    }

    public static Optional<ApiUserPrincipal> currentPrincipal() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A null or unauthenticated token gives empty, as does any principal of another type.
        if (auth == null || !auth.isAuthenticated()) {
            return Optional.empty();
        }
        Object principal = auth.getPrincipal();
        if (principal instanceof ApiUserPrincipal apiUser) {
            return Optional.of(apiUser);
        }
        return Optional.empty();
    }

    public static Optional<String> currentUserId() {
        return currentPrincipal().map(ApiUserPrincipal::getUserId);
    }

    public static boolean isAuthenticated() {
        return currentPrincipal().isPresent();
    }
}
