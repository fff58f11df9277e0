/*
 * Binds one run snapshot to the calling thread between begin and end. Outside that window get
 * returns null, and MigrationRunEffective then falls back to configuration.
 */
package com.pelralio.suite.store.migration;

/**
 * Options par lancement, visibles par les phases via {@link MigrationRunEffective}.
 */
public final class MigrationRunContextHolder {

    private static final ThreadLocal<MigrationRunSnapshot> CURRENT = new ThreadLocal<>();

    private MigrationRunContextHolder() {
    }

    public static void begin(MigrationRunSnapshot snapshot) {
        CURRENT.set(snapshot);
    }

    public static void end() {
        CURRENT.remove();
    }

    public static MigrationRunSnapshot get() {
        return CURRENT.get();
    }
}
