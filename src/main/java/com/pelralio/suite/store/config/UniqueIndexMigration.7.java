package com.pelralio.suite.store.config;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.FormeTable;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketInterventionType;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketSource;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.models.enums.TicketSubcategory;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Crée les index nécessaires au bon fonctionnement de l'unicité des entités.
 */
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
@Slf4j
public class UniqueIndexMigration {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private DataSource dataSource;

    private final TransactionTemplate extensionTransactionTemplate;

    // Remplit prestataire_id depuis vendeur_id par lots, en sautant les lignes verrouillées
    private int drainPrestataireBackfill(String table) {
        // The table name is formatted straight into the SQL, so only these two names are accepted
        // and any other value is rejected before a query is built.
        if (!"facture".equals(table) && !"pannier".equals(table)) {
            throw new IllegalArgumentException(table);
        }
        int total = 0;
        int stalled = 0;
        // The stalled counter counts rounds in a row that made no progress, either an empty batch
        // or a lock timeout. Any batch that updates rows resets it, so the loop only ends after
        // four such rounds in a row, when nothing remains, or on another error.
        while (stalled < 4) {
            // Rows are addressed by ctid inside one statement, so no key column is needed. SKIP
            // LOCKED lets this run beside live traffic: rows held by other transactions are left
            // out of the batch instead of blocking it. Each batch touches at most 300 rows so its
            // row locks are held only briefly.
            String sql = ("WITH picked AS (\n" +
                    "    SELECT t.ctid\n" +
                    "    FROM %s t\n" +
                    "    WHERE NULLIF(TRIM(t.prestataire_id), '') IS NULL\n" +
                    "      AND NULLIF(TRIM(t.vendeur_id), '') IS NOT NULL\n" +
                    "      AND EXISTS (SELECT 1 FROM user_account u WHERE u.id = t.vendeur_id)\n" +
                    "    FOR UPDATE OF t SKIP LOCKED\n" +
                    "    LIMIT 300\n" +
                    ")\n" +
                    "UPDATE %s t\n" +
                    "SET prestataire_id = t.vendeur_id\n" +
                    "FROM picked\n" +
                    "WHERE t.ctid = picked.ctid\n")
                    .formatted(table, table);
            try {
                Integer updated = (Integer) extensionTransactionTemplate.execute(status -> {
                    // The third argument true makes lock_timeout local to this transaction, so the
                    // 15 second limit never carries over to the pooled connection. Without it, one
                    // blocked UPDATE could wait without limit and hold up startup.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '15s', true)").getSingleResult();
                    return entityManager.createNativeQuery(sql).executeUpdate();
                });
                int batch = updated == null ? 0 : updated.intValue();
                total += batch;
                if (batch > 0) {
                    stalled = 0;
                    continue;
                }
                // An empty batch can mean everything is done or that every remaining row was
                // locked and skipped. The count tells the two apart, and only rows still waiting
                // lead to another, longer wait.
                if (countPrestataireBackfillRemaining(table) != 0L) {
                    stalled++;
                    // The wait grows by two seconds each stalled round, for example 2 s, 4 s, 6 s,
                    // then 8 s, about 20 s in total before giving up.
                    sleepQuietly(2000L * stalled);
                    continue;
                }
                return total;
            } catch (RuntimeException e) {
                // Only a lock timeout is retried. Any other failure is logged and the rows updated
                // so far are returned, so startup goes on instead of failing here.
                if (isLockTimeout(e) && stalled < 3) {
                    stalled++;
                    log.warn("UniqueIndexMigration: backfill {} verrou occupé, nouvel essai {}/4", table, stalled);
                    sleepQuietly(2000L * stalled);
                    continue;
                }
                log.error("UniqueIndexMigration: backfill prestataire_id {} échoué: {}", table, e.getMessage(), e);
                return total;
            }
        }
        // Rows still locked after the last round keep an empty prestataire_id and match the same
        // filter at the next run, so running this again is harmless.
        long left = countPrestataireBackfillRemaining(table);
        if (left > 0L) {
            log.warn("UniqueIndexMigration: {} {} encore sans prestataire_id (lignes verrouillées), reprise au prochain démarrage",
                    left, table);
        }
        return total;
    }

    private long countPrestataireBackfillRemaining(String table) {
        // This uses the same filter as the batch query, so a result of 0 means the backfill is
        // finished for this table.
        Number count = (Number) extensionTransactionTemplate.execute(status -> (Number) entityManager.createNativeQuery(
                        ("SELECT COUNT(*) FROM %s t\n" +
                                "WHERE NULLIF(TRIM(t.prestataire_id), '') IS NULL\n" +
                                "  AND NULLIF(TRIM(t.vendeur_id), '') IS NOT NULL\n" +
                                "  AND EXISTS (SELECT 1 FROM user_account u WHERE u.id = t.vendeur_id)\n")
                                .formatted(table))
                .getSingleResult());
        // A null count is read as nothing left to do.
        return count == null ? 0L : count.longValue();
    }

    private void createClientUniqueIndexConcurrently() {
        // The pg_indexes check skips the connection and the DDL when the index exists. IF NOT
        // EXISTS still covers a race with another instance starting at the same time.
        if (indexExists("uk_client_name_structure_active")) {
            log.debug("UniqueIndexMigration: uk_client_name_structure_active déjà présent, skip");
            return;
        }

        // The unique index only covers rows where delete_at is null. A soft-deleted client
        // therefore never blocks a new client with the same name in the same structure.
        String ddl = "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS uk_client_name_structure_active" +
                " ON client (nom_complet, structure_id)" +
                " WHERE delete_at IS NULL";

        execConcurrently(ddl, "uk_client_name_structure_active");
    }

    private void execConcurrently(String ddl, String indexName) {
        // CREATE INDEX CONCURRENTLY cannot run inside a transaction block. A raw connection in
        // autocommit mode is therefore used instead of the EntityManager or the
        // TransactionTemplate.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(true);
            try (PreparedStatement ps = conn.prepareStatement(ddl)) {
                ps.execute();
            }
            log.debug("UniqueIndexMigration: index {} OK", indexName);
        } catch (Exception e) {
            log.error("UniqueIndexMigration: création de {} échouée: {}", indexName, e.getMessage(), e);
        }
    }

    /**
     * Each index is checked and created on its own. One failure does not stop the following ones,
     * and the closing log line is written either way.
     */
    private void createDashboardPerformanceIndexes() {
        if (!indexExists("idx_facture_structure_objet")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_structure_objet " +
                "ON facture (structure_id, api_objet_id) WHERE delete_at IS NULL",
                "idx_facture_structure_objet");
        }
        if (!indexExists("idx_facture_structure_objet_date")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_structure_objet_date " +
                "ON facture (structure_id, api_objet_id, create_at DESC) WHERE delete_at IS NULL",
                "idx_facture_structure_objet_date");
        }
        if (!indexExists("idx_transaction_structure_objet")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_structure_objet " +
                "ON transaction (structure_id, api_objet_id) WHERE delete_at IS NULL",
                "idx_transaction_structure_objet");
        }
        if (!indexExists("idx_transaction_structure_objet_date")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_structure_objet_date " +
                "ON transaction (structure_id, api_objet_id, create_at DESC) WHERE delete_at IS NULL",
                "idx_transaction_structure_objet_date");
        }
        if (!indexExists("idx_transaction_facture_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_facture_id " +
                "ON transaction (facture_id) WHERE delete_at IS NULL",
                "idx_transaction_facture_id");
        }
        if (!indexExists("idx_facture_equipement_facture_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_equipement_facture_id " +
                "ON facture_equipement (facture_id) WHERE delete_at IS NULL",
                "idx_facture_equipement_facture_id");
        }
        if (!indexExists("idx_equipement_structure_objet_type")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_equipement_structure_objet_type " +
                "ON equipement (structure_id, api_objet_id, equipement_type) WHERE delete_at IS NULL",
                "idx_equipement_structure_objet_type");
        }
        if (!indexExists("idx_historique_approv_equip_structure")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_historique_approv_equip_structure " +
                "ON historique_approv (equipement_id, structure_id) WHERE delete_at IS NULL",
                "idx_historique_approv_equip_structure");
        }
        if (!indexExists("idx_mouvement_stock_retrait_approv")) {
            // INCLUDE (quantite) lets sums of quantities over withdrawals tied to a supply history
            // be read from the index alone. The WHERE clause keeps only RETRAIT rows that have a
            // historique_approv_id.
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_mouvement_stock_retrait_approv " +
                "ON mouvement_stock (structure_id, api_objet_id, historique_approv_id) INCLUDE (quantite) " +
                "WHERE delete_at IS NULL AND mouvement_type = 'RETRAIT' AND historique_approv_id IS NOT NULL",
                "idx_mouvement_stock_retrait_approv");
        }
        if (!indexExists("idx_depense_structure_objet")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_depense_structure_objet " +
                "ON depense (structure_id, api_objet_id) WHERE delete_at IS NULL",
                "idx_depense_structure_objet");
        }
        if (!indexExists("idx_fond_caisse_structure_objet")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_fond_caisse_structure_objet " +
                "ON fond_caisse (structure_id, api_objet_id) WHERE delete_at IS NULL",
                "idx_fond_caisse_structure_objet");
        }
        if (!indexExists("idx_rapport_vente_structure_objet")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_rapport_vente_structure_objet " +
                "ON rapport_vente (structure_id, api_objet_id) WHERE delete_at IS NULL",
                "idx_rapport_vente_structure_objet");
        }
        if (!indexExists("idx_facture_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_api_objet_id " +
                "ON facture (api_objet_id) WHERE delete_at IS NULL",
                "idx_facture_api_objet_id");
        }
        if (!indexExists("idx_transaction_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_api_objet_id " +
                "ON transaction (api_objet_id) WHERE delete_at IS NULL",
                "idx_transaction_api_objet_id");
        }
        if (!indexExists("idx_facture_equipement_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_equipement_api_objet_id " +
                "ON facture_equipement (api_objet_id) WHERE delete_at IS NULL",
                "idx_facture_equipement_api_objet_id");
        }
        if (!indexExists("idx_equipement_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_equipement_api_objet_id " +
                "ON equipement (api_objet_id) WHERE delete_at IS NULL",
                "idx_equipement_api_objet_id");
        }
        if (!indexExists("idx_depense_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_depense_api_objet_id " +
                "ON depense (api_objet_id) WHERE delete_at IS NULL",
                "idx_depense_api_objet_id");
        }
        if (!indexExists("idx_fond_caisse_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_fond_caisse_api_objet_id " +
                "ON fond_caisse (api_objet_id) WHERE delete_at IS NULL",
                "idx_fond_caisse_api_objet_id");
        }
        if (!indexExists("idx_rapport_vente_api_objet_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_rapport_vente_api_objet_id " +
                "ON rapport_vente (api_objet_id) WHERE delete_at IS NULL",
                "idx_rapport_vente_api_objet_id");
        }
        if (!indexExists("idx_facture_vendeur_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_vendeur_id " +
                "ON facture (vendeur_id) WHERE delete_at IS NULL",
                "idx_facture_vendeur_id");
        }
        if (!indexExists("idx_fond_caisse_vendeur_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_fond_caisse_vendeur_id " +
                "ON fond_caisse (vendeur_id) WHERE delete_at IS NULL",
                "idx_fond_caisse_vendeur_id");
        }
        if (!indexExists("idx_depense_needed_by_account_id")) {
            execConcurrently(
                "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_depense_needed_by_account_id " +
                "ON depense (needed_by_account_id) WHERE delete_at IS NULL",
                "idx_depense_needed_by_account_id");
        }
        log.info("UniqueIndexMigration: index de performance dashboard OK");
    }

    private boolean indexExists(String indexName) {
        // Only the public schema is searched, so an index with the same name in another schema
        // does not count.
        Number count = (Number) entityManager.createNativeQuery(
                "SELECT COUNT(*) FROM pg_indexes WHERE schemaname = 'public' AND indexname = :name")
                .setParameter("name", indexName)
                .getSingleResult();
        return count.intValue() > 0;
    }

    private void createExtention() {
        // CREATE EXTENSION is transactional, so unlike the indexes it runs through the
        // EntityManager.
        entityManager.createNativeQuery("CREATE EXTENSION IF NOT EXISTS pg_trgm").executeUpdate();
        entityManager.createNativeQuery("CREATE EXTENSION IF NOT EXISTS fuzzystrmatch").executeUpdate();
        log.debug("UniqueIndexMigration: extensions pg_trgm, fuzzystrmatch OK");
    }

    /**
     * The order matters. The old check has to be dropped before values are rewritten, and every
     * row must hold an allowed value before the new check is added, or ADD CONSTRAINT fails on
     * existing rows.
     */
    private void undateConstraintDevisStatus() {
        // 1. Supprimer l'ancienne contrainte
        entityManager.createNativeQuery(
                "ALTER TABLE devis_client DROP CONSTRAINT IF EXISTS devis_client_devis_status_check\n"
                )
                .executeUpdate();

        // 2. Normaliser les valeurs existantes avant d'ajouter la nouvelle contrainte
        entityManager.createNativeQuery(
                "UPDATE devis_client\n" +
                        "SET devis_status = 'NON_PAYE'\n" +
                        "WHERE devis_status IS NULL\n" +
                        "   OR devis_status NOT IN ('PAYE', 'NON_PAYE', 'REJETE')\n"
                )
                .executeUpdate();

        // 3. Ajouter la contrainte mise à jour avec AVANCE
        entityManager.createNativeQuery(
                "ALTER TABLE devis_client ADD CONSTRAINT devis_client_devis_status_check\n" +
                        "CHECK (devis_status IN ('PAYE', 'NON_PAYE', 'REJETE','AVANCE'))\n"
                )
                .executeUpdate();
        log.debug("undateConstraintDevisStatus: ALTER TABLE devis_client OK");
    }

    private void syncSupportTicketEnumCheckConstraints() {
        Number tableExists = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.tables\n" +
                                "WHERE table_schema = 'public' AND table_name = 'support_ticket'\n")
                .getSingleResult();
        // Before the tables are created, for example on an empty database, there is nothing to
        // constrain, so the step is skipped.
        if (tableExists.intValue() == 0) {
            return;
        }

        refreshEnumCheckConstraint("support_ticket", "category", TicketCategory.values());
        refreshEnumCheckConstraint("support_ticket", "subcategory", TicketSubcategory.values());
        refreshEnumCheckConstraint("support_ticket", "priority", TicketPriority.values());
        refreshEnumCheckConstraint("support_ticket", "status", TicketStatus.values());
        refreshEnumCheckConstraint("support_ticket", "source", TicketSource.values());
        refreshEnumCheckConstraint("support_ticket", "intervention_type", TicketInterventionType.values());
        log.debug("syncSupportTicketEnumCheckConstraints: support_ticket OK");
    }

    private void syncCategoryTypeCheckConstraint() {
        Number tableExists = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.tables\n" +
                                "WHERE table_schema = 'public' AND table_name = 'category'\n")
                .getSingleResult();
        if (tableExists.intValue() == 0) {
            return;
        }
        refreshEnumCheckConstraint("category", "category_type", CategoryType.values());
        log.debug("syncCategoryTypeCheckConstraint: category OK");
    }

    private void syncRestoEnumCheckConstraints() {
        if (tableExists("resto_table")) {
            refreshEnumCheckConstraint("resto_table", "statut", StatutTable.values());
            refreshEnumCheckConstraint("resto_table", "forme", FormeTable.values());
        }
        if (tableExists("resto_commande")) {
            refreshEnumCheckConstraint("resto_commande", "statut", StatutCommandeResto.values());
            refreshEnumCheckConstraint("resto_commande", "mode_service", ModeServiceResto.values());
            refreshEnumCheckConstraint("resto_commande", "facture_status", FactureStatus.values());
        }
        if (tableExists("resto_ligne_commande")) {
            refreshEnumCheckConstraint("resto_ligne_commande", "statut_ligne", StatutLigneCommande.values());
        }
        log.debug("syncRestoEnumCheckConstraints: resto OK");
    }

    private void syncPayementTypeCheckConstraints() {
        if (tableExists("transaction")) {
            refreshEnumCheckConstraint("transaction", "payement_type", PayementType.values());
        }
        if (tableExists("transaction_commande")) {
            refreshEnumCheckConstraint("transaction_commande", "payement_type", PayementType.values());
        }
        if (tableExists("depense")) {
            refreshEnumCheckConstraint("depense", "payement_type", PayementType.values());
        }
        refreshEnumCheckIfPresent("payment_fournisseur", "payement_type", PayementType.values());
        refreshEnumCheckIfPresent("fond_caisse", "payement_type", PayementType.values());
        log.debug("syncPayementTypeCheckConstraints: payement_type OK");
    }

    /**
     * Unlike the other calls, this one also checks the column, so the constraint is only built
     * when the column exists.
     */
    private void refreshEnumCheckIfPresent(String table, String column, Enum<?>[] values) {
        if (!tableExists(table) || !columnExists(table, column)) {
            return;
        }
        refreshEnumCheckConstraint(table, column, values);
    }

    private boolean columnExists(String tableName, String columnName) {
        Number count = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.columns\n" +
                                "WHERE table_schema = 'public'\n" +
                                "  AND table_name = :tableName\n" +
                                "  AND column_name = :columnName\n")
                .setParameter("tableName", tableName)
                .setParameter("columnName", columnName)
                .getSingleResult();
        return count.longValue() > 0;
    }

    private void refreshEnumCheckConstraint(String table, String column, Enum<?>[] values) {
        // The name follows the table_column_check pattern, which matches the check constraints
        // PostgreSQL names by default for enum columns. For example, table transaction and column
        // payement_type give transaction_payement_type_check.
        String constraintName = table + "_" + column + "_check";
        // When the existing check already lists every enum name, nothing is changed. This keeps
        // repeated starts from rewriting the constraint and taking a table lock each time.
        if (enumCheckCovers(table, constraintName, values)) {
            return;
        }

        // Enum names are written as SQL literals. For example, an enum with values A and B gives
        // 'A', 'B'.
        String inList = Arrays.stream(values)
                .map(e -> "'" + e.name() + "'")
                .collect(Collectors.joining(", "));

        // Dropping and adding take place in the caller's transaction, so when both run together,
        // rows stay constrained between the two steps.
        if (constraintExists(table, constraintName)) {
            entityManager.createNativeQuery(
                            "ALTER TABLE " + quoteIdent(table) + " DROP CONSTRAINT " + quoteIdent(constraintName))
                    .executeUpdate();
        }
        entityManager.createNativeQuery(
                        "ALTER TABLE " + quoteIdent(table) + " ADD CONSTRAINT " + quoteIdent(constraintName)
                                + " CHECK (" + quoteIdent(column) + " IN (" + inList + "))")
                .executeUpdate();
    }

    /**
     * The check is a text search for each quoted name in pg_get_constraintdef output. Extra values
     * in the existing check do not make it fail, and a missing constraint always returns false.
     */
    private boolean enumCheckCovers(String table, String constraintName, Enum<?>[] values) {
        String definition = constraintDefinition(table, constraintName);
        if (definition == null) {
            return false;
        }
        for (Enum<?> value : values) {
            if (!definition.contains("'" + value.name() + "'")) {
                return false;
            }
        }
        return true;
    }

    private boolean constraintExists(String table, String constraintName) {
        return constraintDefinition(table, constraintName) != null;
    }

    private String constraintDefinition(String table, String constraintName) {
        List<?> rows = entityManager.createNativeQuery(
                        "SELECT pg_get_constraintdef(c.oid)\n" +
                                "FROM pg_constraint c\n" +
                                "JOIN pg_class t ON t.oid = c.conrelid\n" +
                                "JOIN pg_namespace n ON n.oid = t.relnamespace\n" +
                                "WHERE n.nspname = 'public'\n" +
                                "  AND t.relname = :table\n" +
                                "  AND c.conname = :name\n")
                .setParameter("table", table)
                .setParameter("name", constraintName)
                .getResultList();
        // No row, or a null definition, means the constraint is absent.
        if (rows.isEmpty() || rows.get(0) == null) {
            return null;
        }
        return rows.get(0).toString();
    }

    private void normalizePlugInsKeysColumn() throws Exception {
        PlugInsKeysColumnMigration.normalize(dataSource);
    }

}
