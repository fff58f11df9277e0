/*
 * Builds random codes of uppercase letters and digits from one shared SecureRandom; the class
 * holds only static helpers and cannot be instantiated.
 */
package com.pelralio.suite.store.config.security;

import java.security.SecureRandom;

public final class StringUtils {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /** Chaîne aléatoire de {@code length} caractères A–Z et 0–9. */
    public static String generateRandomString(int length) {
        // The capacity is clamped at zero, so a negative length returns an empty string instead of
        // throwing.
        StringBuilder sb = new StringBuilder(Math.max(0, length));
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
