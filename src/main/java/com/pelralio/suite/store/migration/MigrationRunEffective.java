/*
 * Resolves each run option from the thread's snapshot while a run is in progress, otherwise from
 * MigrationProperties, so phases read the same value however the run was started.
 */
package com.pelralio.suite.store.migration;

/**
 * Résout une option depuis le snapshot d’exécution si présent, sinon {@link MigrationProperties}.
 */
public final class MigrationRunEffective {

    private MigrationRunEffective() {
    }

    public static boolean dryRun(MigrationProperties properties) {
        MigrationRunSnapshot s = MigrationRunContextHolder.get();
        return s != null ? s.dryRun() : properties.isDryRun();
    }

    public static boolean skipExisting(MigrationProperties properties) {
        MigrationRunSnapshot s = MigrationRunContextHolder.get();
        return s != null ? s.skipExisting() : properties.isSkipExisting();
    }

    public static int batchSize(MigrationProperties properties) {
        MigrationRunSnapshot s = MigrationRunContextHolder.get();
        // The snapshot takes precedence as a whole; its batch size is already at least 1, because
        // the snapshot constructor replaces zero or less with 100.
        return s != null ? s.batchSize() : properties.getBatchSize();
    }

    public static boolean failFast(MigrationProperties properties) {
        MigrationRunSnapshot s = MigrationRunContextHolder.get();
        return s != null ? s.failFast() : properties.isFailFast();
    }

    /**
     * Valeur de {@code api_objet_id} pour les lignes copiées (en sortie).
     */
    public static String targetApiObjetId(MigrationProperties properties) {
        MigrationRunSnapshot s = MigrationRunContextHolder.get();
        // A blank snapshot target does not win here: it falls through to the configured value,
        // trimmed, and a null configured value becomes an empty string.
        if (s != null && s.hasTargetApiObjetId()) {
            return s.targetApiObjetId();
        }
        String t = properties.getTargetApiObjetId();
        return t == null ? "" : t.trim();
    }
}
