package com.pelralio.suite.store.migration;

/**
 * Paramètres effectifs d’un lancement (défauts configuration surchargés par la requête).
 *
 * @param targetApiObjetId
 *            {@code api_objet_id} propagé sur toutes les tables cibles copiées (structure,
 *            client, etc.) pour isoler la migration dans le boutique. {@code null} ou vide
 *            = conserver les valeurs lues sur la base source.
 * @param sourceJdbcUrl
 *            Si renseigné, source JDBC dédiée pour ce run uniquement ; sinon datasource {@code migrationJdbcTemplate}.
 * @param sourceUsername
 *            Optionnel pour override ; si vide mais {@code sourceJdbcUrl} renseignée, repli sur {@code migration.source.*} dans la config Spring.
 * @param sourcePassword
 *            Idem.
 */
public record MigrationRunSnapshot(
        boolean dryRun,
        boolean skipExisting,
        int batchSize,
        boolean failFast,
        String targetApiObjetId,
        String sourceJdbcUrl,
        String sourceUsername,
        String sourcePassword) {

    /**
     * Normalizes inputs: batchSize of zero or less becomes 100, strings are trimmed and null
     * becomes empty; the password is not trimmed.
     */
    public MigrationRunSnapshot {
        if (batchSize <= 0) {
            batchSize = 100;
        }
        targetApiObjetId = targetApiObjetId == null ? "" : targetApiObjetId.trim();
        sourceJdbcUrl = sourceJdbcUrl == null ? "" : sourceJdbcUrl.trim();
        sourceUsername = sourceUsername == null ? "" : sourceUsername.trim();
        sourcePassword = sourcePassword == null ? "" : sourcePassword;
    }

    public boolean hasTargetApiObjetId() {
        return !targetApiObjetId.isEmpty();
    }

    /**
     * True only when a JDBC URL was given for this run; credentials alone do not switch the
     * source.
     */
    public boolean usesAdHocSource() {
        return !sourceJdbcUrl.isEmpty();
    }
}
