package com.pelralio.suite.store.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Contrôle du jeton de l'agent de suggestions ({@code suggestions.agent.token}). */
public final class SuggestionAgentAuth {

    private SuggestionAgentAuth() {
    }

    /** Un jeton vide ou absent désactive l'agent. */
    public static boolean tokenConfigured(String token) {
        return token != null && !token.isBlank();
    }

    /**
     * L'en-tête Authorization doit porter le jeton, précédé ou non de "Bearer " ; comparaison en
     * temps constant.
     */
    public static boolean matches(String token, String authorizationHeader) {
        if (!tokenConfigured(token) || authorizationHeader == null || authorizationHeader.isBlank()) {
            return false;
        }
        String sent = authorizationHeader.trim();
        // The prefix is matched case-insensitively, so "bearer abc" and "BEARER abc" both give
        // "abc". Both sides are trimmed before comparing.
        if (sent.regionMatches(true, 0, "Bearer ", 0, 7)) {
            sent = sent.substring(7).trim();
        }
        return MessageDigest.isEqual(sent.getBytes(StandardCharsets.UTF_8),
                token.trim().getBytes(StandardCharsets.UTF_8));
    }
}
