/*
 * Sets facture.from_resto to true, once per database, on rows whose recette_description starts
 * with "Commande resto #". When the application is ready, onReady runs applyOnce in a new
 * transaction. applyOnce returns early if the marker keyed by MIGRATION_KEY and
 * LEDGER_STRUCTURE_ID already exists, or if the column is missing. Otherwise it sets
 * app.sync_apply for the transaction, runs the UPDATE and saves the marker, so the update and the
 * marker commit or roll back together.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.models.AppStartupMigration;
import com.pelralio.suite.store.repositories.AppStartupMigrationRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Rétroactif {@code from_resto} pour les factures dont le libellé de recette
 * commence par {@code "Commande resto #"}. Exécution unique, tracée par un
 * marqueur {@link AppStartupMigration}.
 *
 * <p>Le {@code UPDATE} cible la table {@code facture} avec {@code app.sync_apply}
 * positionné pour la transaction.
 */
@Slf4j
@Component
public class FactureFromRestoBackfillMigration {

    /**
     * Changing this key makes the backfill run again on databases that already hold the old
     * marker.
     */
    public static final String MIGRATION_KEY = "facture_from_resto_backfill_v1";
    public static final String LEDGER_STRUCTURE_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * In SQL LIKE, % matches any suffix; RECETTE_PREFIX expresses the same test for Java code
     * through matchesRestoRecette.
     */
    public static final String RECETTE_LIKE = "Commande resto #%";
    public static final String RECETTE_PREFIX = "Commande resto #";

    private final AppStartupMigrationRepository migrationRepository;
    private final TransactionTemplate transactionTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    public FactureFromRestoBackfillMigration(
            AppStartupMigrationRepository migrationRepository,
            PlatformTransactionManager transactionManager) {
        this.migrationRepository = migrationRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives the backfill its own transaction regardless of the caller's.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        transactionTemplate.executeWithoutResult(status -> applyOnce());
    }

    void applyOnce() {
        if (migrationRepository.existsByMigrationKeyAndStructureId(
                MIGRATION_KEY,
                LEDGER_STRUCTURE_ID)) {
            log.info("FactureFromRestoBackfillMigration: {} déjà exécutée, aucune écriture", MIGRATION_KEY);
            return;
        }
        // A missing column defers the backfill without writing a marker, so a later start tries
        // again.
        if (!columnExists("facture", "from_resto")) {
            log.warn("FactureFromRestoBackfillMigration: colonne facture.from_resto absente, report");
            return;
        }

        // Positionne app.sync_apply pour la transaction courante
        entityManager.createNativeQuery("SELECT set_config('app.sync_apply', 'true', true)").getSingleResult();

        // The set_config call above has is_local set to true, so app.sync_apply covers this UPDATE
        // and resets at commit. The UPDATE touches only rows still false, so the count is of real
        // changes: 3 matching rows with 1 already true gives 2. Rows are not filtered on soft
        // deletion.
        int updated = entityManager.createNativeQuery(
                        "UPDATE facture\n"
                                + "SET from_resto = TRUE\n"
                                + "WHERE from_resto = FALSE\n"
                                + "  AND recette_description LIKE :pattern\n")
                .setParameter("pattern", RECETTE_LIKE)
                .executeUpdate();

        // The marker is saved in the same transaction as the UPDATE, so a rollback also drops the
        // marker and the backfill reruns on the next start.
        AppStartupMigration marker = new AppStartupMigration();
        // The id combines the structure id and the migration key, the same pair the existence
        // check queries.
        marker.setId(AppStartupMigration.buildId(LEDGER_STRUCTURE_ID, MIGRATION_KEY));
        marker.setMigrationKey(MIGRATION_KEY);
        marker.setStructureId(LEDGER_STRUCTURE_ID);
        marker.setExecutedAt(OffsetDateTime.now());
        marker.setNote(
                "Backfill from_resto depuis recette_description LIKE 'Commande resto #%' "
                        + "(soft-deleted inclus, sans vague sync)");
        migrationRepository.save(marker);

        log.info("FactureFromRestoBackfillMigration: {} facture(s) marquées, marqueur posé", updated);
    }

    static boolean matchesRestoRecette(String recetteDescription) {
        // Mirrors the LIKE filter in Java, and a null description never matches.
        return recetteDescription != null && recetteDescription.startsWith(RECETTE_PREFIX);
    }

    private boolean columnExists(String table, String column) {
        Number count = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.columns "
                                + "WHERE table_schema = 'public' AND table_name = :table AND column_name = :column")
                .setParameter("table", table)
                .setParameter("column", column)
                .getSingleResult();
        // COUNT(*) arrives as some Number subtype, hence the cast to Number rather than to a
        // specific type.
        return count.intValue() > 0;
    }
}
