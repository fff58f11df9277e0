package com.pelralio.suite.store.config;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A marker file under user.home records that the migration ran; startup skips it only when the
 * marker exists and the database has no live row without a structure_id, so another database on
 * the same machine is still migrated.
 */
@Slf4j
@Component("produitForfaitStructureIdMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 2)
public class ProduitForfaitStructureIdMigration {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private DataSource dataSource;

    private final TransactionTemplate transactionTemplate;

    // Fichier marqueur caché (préfixe point) dans le dossier home
    private static final String MIGRATION_MARKER_FILE = ".feats-migration-produit-forfait-structure-id";

    public ProduitForfaitStructureIdMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives the migration its own transaction, committed or rolled back
        // independently of any transaction active when the bean is created.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @PostConstruct
    public void init() {
        // The marker path depends on the account running the JVM; changing the user or its home
        // directory makes the migration run again.
        final String markerPath = Paths.get(System.getProperty("user.home"), MIGRATION_MARKER_FILE).toString();

        if (Files.exists(Paths.get(markerPath)) && countMissingStructureId() == 0) {
            log.info("ProduitForfaitStructureIdMigration: migration déjà exécutée (marqueur détecté), skip");
            return;
        }

        // The marker is written inside the transaction, before the commit. If the commit then
        // fails, the marker exists while the updates are rolled back; the next startup still finds
        // the unfilled rows and runs the migration again.
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    log.info("ProduitForfaitStructureIdMigration: début de la migration...");
                    synchronizeProduitForfaitStructureId();
                    createMigrationMarker(markerPath);
                    log.info("ProduitForfaitStructureIdMigration: migration complétée avec succès");

                } catch (Exception e) {
                    log.error("ProduitForfaitStructureIdMigration: migration échouée: {}", e.getMessage(), e);
                    // Marking rollback-only and rethrowing undoes the UPDATE and makes bean
                    // creation fail, so startup stops until the problem is resolved.
                    status.setRollbackOnly();
                    throw new RuntimeException("Migration échouée: " + e.getMessage(), e);
                }
            }
        });
    }
    // Lance une requête SQL native pour compter les produits forfaits sans structure_id
    // getSingleResult() renvoie une ligne résultante (COUNT => 1 ligne)
    private void synchronizeProduitForfaitStructureId() {

        int recordsToUpdate = countMissingStructureId();
        log.info("ProduitForfaitStructureIdMigration: {} enregistrements à mettre à jour", recordsToUpdate);
        // With nothing to update, no report is logged, but the marker is still written by the
        // caller; later rows without a structure_id are backfilled on a later startup.
        if (recordsToUpdate == 0) {
            log.info("ProduitForfaitStructureIdMigration: aucun enregistrement à mettre à jour, migration inutile");
            return;
        }

        // PostgreSQL-style UPDATE ... FROM: only rows whose forfait_id matches an equipement of
        // type FORFAITS are filled. Rows with no match keep an empty structure_id and appear in
        // the report below.
        int updatedRecords = entityManager.createNativeQuery(
                "UPDATE produit_forfaits pf\n" +
                        "SET structure_id = e.structure_id,\n" +
                        "    update_at = NOW()\n" +
                        "FROM equipement e\n" +
                        "WHERE e.id = pf.forfait_id\n" +
                        "  AND e.equipement_type = 'FORFAITS'\n" +
                        "  AND pf.delete_at IS NULL\n" +
                        "  AND COALESCE(pf.structure_id, '') = ''\n"
        ).executeUpdate();

        log.info("ProduitForfaitStructureIdMigration: {} enregistrements mis à jour avec succès", updatedRecords);

        // The report runs after the UPDATE in the same transaction, so it sees the rows that are
        // still unfilled.
        reportUnmappedRecords();
    }

    private int countMissingStructureId() {
        // COALESCE treats a NULL structure_id and an empty one alike, so both count as missing.
        // Soft-deleted rows (delete_at set) are excluded.
        Number count = transactionTemplate.execute(status -> (Number) entityManager.createNativeQuery(
                "SELECT COUNT(*) FROM produit_forfaits pf\n" +
                        "WHERE pf.delete_at IS NULL\n" +
                        "  AND COALESCE(pf.structure_id, '') = ''\n"
        ).getSingleResult());
        return count == null ? 0 : count.intValue();
    }

    private void reportUnmappedRecords() {

        // Lists live rows that are still empty, that have no equipement, or whose equipement is
        // not FORFAITS. A row filled correctly but with a wrong type also appears here. Columns
        // come in order: id, forfait_id, name, type, create_at.
        @SuppressWarnings("unchecked")
        List<Object[]> unmappedRecords = entityManager.createNativeQuery(
                "SELECT pf.id, pf.forfait_id, COALESCE(e.name, 'N/A') as equipement_name,\n" +
                        "       COALESCE(e.equipement_type, 'N/A') as equipement_type, pf.create_at\n" +
                        "FROM produit_forfaits pf\n" +
                        "LEFT JOIN equipement e ON e.id = pf.forfait_id\n" +
                        "WHERE pf.delete_at IS NULL\n" +
                        "  AND (COALESCE(pf.structure_id, '') = ''\n" +
                        "       OR e.id IS NULL\n" +
                        "       OR e.equipement_type != 'FORFAITS')\n" +
                        "ORDER BY pf.create_at DESC\n"
        ).getResultList();

        if (!unmappedRecords.isEmpty()) {
            log.warn("ProduitForfaitStructureIdMigration: {} enregistrements n'ont pas pu être mappés:",
                    unmappedRecords.size());
            for (Object[] record : unmappedRecords) {
                log.warn("  - ID: {}, ForfaitID: {}, ForfaitName: {}, Type: {}, CreateAt: {}",
                        record[0], record[1], record[2], record[3], record[4]);
            }
        }
    }
// Crée un fichier cache marqueur pour éviter de refaire la migration au démarrage
// préviens le relancement de la migration au prochain démarrage
    private void createMigrationMarker(String markerPath) {
        try {
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);

            // FileWriter overwrites any existing file and uses the platform default charset; any
            // I/O error becomes a RuntimeException, which rolls back the migration.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(markerPath))) {
                writer.write("Migration 'ProduitForfaitStructureIdMigration' executed at: " + timestamp);
                writer.newLine();
                writer.write("This file prevents the migration from being executed again on startup.");
            }

            log.info("ProduitForfaitStructureIdMigration: fichier marqueur créé à {}", markerPath);

        } catch (Exception e) {
            log.error("ProduitForfaitStructureIdMigration: erreur lors de la création du fichier marqueur: {}",
                    e.getMessage(), e);
            throw new RuntimeException("Impossible de créer le fichier marqueur: " + e.getMessage(), e);
        }
    }
}
