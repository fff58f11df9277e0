package com.pelralio.suite.store.support;

import java.time.OffsetDateTime;

/**
 * Marque une saisie rétroactive dans un fil d’exécution, avec la date à appliquer.
 */
public final class BackdateContext {

    /**
     * Per-thread state: every begin must be paired with end, usually in a finally block, or a
     * pooled thread keeps the date for later work.
     */
    private static final ThreadLocal<OffsetDateTime> DATE = new ThreadLocal<>();

    private BackdateContext() {
    }

    public static void begin(OffsetDateTime date) {
        DATE.set(date);
    }

    public static void end() {
        DATE.remove();
    }

    /**
     * Calling begin(null) leaves the context inactive.
     */
    public static boolean isActive() {
        return DATE.get() != null;
    }

    public static OffsetDateTime getDate() {
        return DATE.get();
    }
}
