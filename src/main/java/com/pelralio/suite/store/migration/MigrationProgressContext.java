/*
 * Carries a per-thread progress listener: install binds a consumer to the calling thread, publish
 * forwards events to it, and clear unbinds it. Publishing from another thread, or after clear,
 * reaches no listener.
 */
package com.pelralio.suite.store.migration;

import java.util.function.Consumer;

/**
 * Contexte simple pour relier les phases de migration à une session UI.
 */
public final class MigrationProgressContext {

    private static final ThreadLocal<Consumer<MigrationProgressEvent>> CURRENT = new ThreadLocal<>();

    private MigrationProgressContext() {
    }

    public static void install(Consumer<MigrationProgressEvent> listener) {
        CURRENT.set(listener);
    }

    public static void publish(MigrationProgressEvent event) {
        Consumer<MigrationProgressEvent> listener = CURRENT.get();
        if (listener != null && event != null) {
            listener.accept(event);
        }
    }

    public static void clear() {
        CURRENT.remove();
    }
}
