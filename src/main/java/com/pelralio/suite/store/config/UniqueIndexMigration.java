/*
 * Brings the PostgreSQL schema and part of the data in line with the application at startup. init
 * runs once after injection and calls a fixed sequence of steps that add columns, tables,
 * triggers, check constraints, foreign keys and indexes, and that backfill rows. Most steps go
 * through runStep, which gives each step its own new transaction with a lock timeout, retries lock
 * timeouts and logs any other failure so the next step still runs. Large backfills drain rows in
 * small SKIP LOCKED batches, each in a short transaction of its own, and concurrent index builds
 * use an autocommit connection taken from the DataSource. Catalog helpers (tableExists,
 * columnExists, indexExists, constraintDefinition) let steps skip work that is already done, and
 * later steps depend on columns and tables added by earlier ones, so the call order in init
 * matters.
 */
package com.pelralio.suite.store.config;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.models.AnnouncementMediaType;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.enums.CodePromoType;
import com.pelralio.suite.store.models.enums.CommandeType;
import com.pelralio.suite.store.models.enums.CrmFolderType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.FormeTable;
import com.pelralio.suite.store.models.enums.ImpayeEventType;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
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

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migrations de schéma au démarrage : ajout de colonnes, création de tables et d'index,
 * backfill de données.
 *
 * Startup schema and data migrations: check constraints, shot and kitchen tables and indexes,
 * unique indexes, foreign key repairs and prestataire id backfill.
 *
 * Crée les index nécessaires au bon fonctionnement de l'unicité des entités.
 *
 * Migration de colonnes additive (idempotente) + création des index uniques.
 *
 * <p>Les index partiels {@code WHERE delete_at IS NULL} laissent les doublons
 * déjà soft-deletés coexister, mais interdisent d'en recréer un actif.</p>
 */
@Slf4j
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {

    /**
     * Shared EntityManager: each native statement joins whatever transaction the templates have
     * open on the current thread, so transaction boundaries come from runStep, the drain loops and
     * countDuplicateGroups, not from this field.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Used directly, outside JPA, where a statement must run outside any transaction (the
     * CONCURRENTLY index DDL in execConcurrently), and for the plug_ins_keys normalization.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Parses and rebuilds the boisson_shots_json arrays in backfillShotsFromBoissonJson.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Default REQUIRED propagation: it joins an active transaction or opens one. Used only for the
     * duplicate-group counts and the equipement dedupe that precede concurrent index builds, which
     * init calls outside any step, so in practice each call opens its own short transaction.
     */
    private final TransactionTemplate transactionTemplate;

    /** Une transaction par étape : une erreur sur une migration n’annule pas les suivantes. */
    private final TransactionTemplate extensionTransactionTemplate;

    private static final String PLAT_OPTIONS_FLAGS_EXISTANTS_TRUE_KEY =
            "equipement_plat_options_flags_existants_true_v1";
    private static final String PLAT_OPTIONS_FLAGS_EXISTANTS_TRUE_STRUCTURE_ID =
            "00000000-0000-0000-0000-000000000000";

    /**
     * Both templates share one transaction manager. Only the step template is switched to
     * REQUIRES_NEW, so a step always commits or rolls back on its own, even if it is started while
     * another transaction is open, and never joins or marks that outer transaction.
     */
    public UniqueIndexMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate          = new TransactionTemplate(transactionManager);
        this.extensionTransactionTemplate = new TransactionTemplate(transactionManager);
        this.extensionTransactionTemplate.setPropagationBehavior(
                TransactionDefinition.PROPAGATION_REQUIRES_NEW
        );
    }

    /**
     * Shortcut for a step that does not take the shared advisory lock.
     */
    private void runStep(String name, Runnable step) {
        runStep(name, false, step);
    }

    /**
     * Runs one step in a new transaction and makes up to 4 attempts. Only a lock timeout is
     * retried. Any other RuntimeException, or a lock timeout on the fourth attempt, is logged and
     * swallowed: the step's changes roll back and init moves on. Example: timeouts on attempts 1
     * and 2 sleep 2 s, then 4 s, and a success on attempt 3 returns. Four timeouts in a row wait
     * 2+4+6 = 12 s before the error is logged.
     */
    private void runStep(String name, boolean advisoryLock, Runnable step) {
        int maxAttempts = 4;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                extensionTransactionTemplate.execute(status -> {
                    // set_config with true as its third argument is local to this transaction, so
                    // the 30 s lock_timeout ends at commit or rollback and does not stay on the
                    // pooled connection. A statement that waits longer than that for a lock fails
                    // with a lock timeout error, which the catch below retries.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)")
                            .getSingleResult();
                    if (advisoryLock) {
                        // Transaction-scoped advisory lock on one fixed key shared by every locked
                        // step. A second application instance reaching a locked step at the same
                        // time waits here until the first one commits or rolls back, so those
                        // constraint and index changes do not run side by side. PostgreSQL
                        // releases the lock automatically when the transaction ends.
                        entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240003)")
                                .getSingleResult();
                    }
                    step.run();
                    return null;
                });
                // Success leaves the retry loop; without this return the step would run again.
                return;
            } catch (RuntimeException e) {
                // The attempt < maxAttempts guard makes a fourth timeout fall through to the error
                // log instead of retrying.
                if (isLockTimeout(e) && attempt < maxAttempts) {
                    log.warn(
                            "UniqueIndexMigration: {} verrou occupé, nouvel essai {}/{}",
                            name, attempt, maxAttempts
                    );
                    // Linear backoff: 2000 ms times the attempt number, so the waits are 2, 4 and
                    // 6 s.
                    sleepQuietly(2000L * attempt);
                    continue;
                }
                log.error("UniqueIndexMigration: {} échouée: {}", name, e.getMessage(), e);
                return;
            }
        }
    }

    /**
     * Walks the whole cause chain because the PostgreSQL error usually arrives wrapped in JPA and
     * Spring exceptions whose own messages may not mention it. The test is a case-insensitive
     * substring match on "lock timeout", the wording PostgreSQL uses when it cancels a statement
     * for waiting too long on a lock. Causes with a null message are skipped, and a chain with no
     * match returns false.
     */
    private static boolean isLockTimeout(Throwable error) {
        for (Throwable cur = error; cur != null; cur = cur.getCause()) {
            String message = cur.getMessage();
            if (message != null && message.toLowerCase().contains("lock timeout")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses between retries. On interrupt it restores the thread's interrupt flag instead of
     * throwing, so the caller's loop goes on and later code can still see the flag.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs once after injection, during bean creation, so application startup lasts as long as all
     * steps together. A failed step is logged and later steps still run, but they may then find a
     * column or table missing. The plug_ins_keys normalization, the prestataire backfill, the
     * update_at drains and the final index builds are called directly because they manage their
     * own transactions or connections.
     */
    @PostConstruct
    public void init() {
        try {
            // Wrapped in its own try/catch because it throws checked exceptions and does not go
            // through runStep; a failure is logged and the steps below still run.
            normalizePlugInsKeysColumn();
        } catch (Exception e) {
            log.error("UniqueIndexMigration: normalisation plug_ins_keys échouée: {}", e.getMessage(), e);
        }
        // Creating extensions needs the matching database privilege; when it is refused, runStep
        // only logs the error.
        runStep("extensions PostgreSQL", this::createExtention);
        // Runs outside runStep: drainPrestataireBackfill opens one short transaction per batch, so
        // a large table does not keep its row locks for the whole backfill.
        backfillPrestataireFromVendeur();
        // Must come before the plat options backfill further down, which skips itself unless
        // plat_supplements_actif and plat_preferences_actif exist.
        runStep("colonnes plat accompagnements", this::ensureEquipementPlatAccompagnementColumns);
        runStep("colonne custom_prise.zone_id", this::ensureCustomPriseZoneIdColumn);
        runStep("colonnes custom_prise horaires", this::ensureCustomPriseHoraireColumns);
        runStep("colonnes profil WhatsApp client", this::ensureClientWhatsAppProfileColumns);
        runStep("colonnes CRM company/peer", this::ensureCrmCompanyAndPeerColumns);
        runStep("access_role.guide_config", this::ensureAccessRoleGuideConfigColumn);
        runStep("schéma qualification prospect", this::ensureProspectQualificationSchema);
        // Adds client.last_follow_up_type and creates client_status_history. The later enum check
        // sync and the update_at migration of client_status_history expect both.
        runStep("colonnes CRM client", this::ensureClientCrmColumns);
        runStep("table follow-up recommendation", this::ensureClientFollowUpRecommendationTable);
        runStep("historiques dashboard comparaison", this::ensureDashboardComparisonHistoryTables);
        runStep("resto_table.nom", this::ensureRestoTableNomColumn);
        // Also rewrites SUPPLEMENT equipement rows as ACCOMPAGNEMENT and adds boisson_shots_json.
        // Both happen before the equipement_type check is rebuilt and before the shots step reads
        // that column.
        runStep("schéma POS resto", this::ensureRestoPosSchema);
        runStep("schéma cuisine panier", this::ensurePanierKitchenSchema);
        // Its backfill reads equipement.boisson_shots_json, which the resto POS step just above
        // adds.
        runStep("tables shots et cocktail_shots", this::ensureShotsAndCocktailShotsSchema);
        // Steps passed true take the shared advisory lock before they change constraints; see
        // runStep.
        runStep("check plat_qte_mode", true, this::syncPlatQteModeCheckConstraint);
        runStep("table shedlock", this::createShedlockTable);
        runStep("tables spring_session", this::createSpringSessionTables);
        runStep("structure.associer_structure_id", this::ensureStructureAssocierStructureId);
        runStep("tache_equipement.structure_id", this::ensureTacheEquipementStructureId);
        runStep("colonnes admin payment_history", this::ensurePaymentHistoryAdminColumns);
        runStep("depense.payement_type", this::ensureDepensePayementTypeColumn);
        runStep("facture rectificative", this::ensureFactureRectificativeColumns);
        runStep("code_produit", this::ensureCodeProduitColumns);
        runStep("structure.display_prix_unitaire", this::ensureStructureDisplayPrixUnitaireColumn);
        runStep("structure.display_prix_bon_commande", this::ensureStructureDisplayPrixBonCommandeColumn);
        // Must run before the storefront settings sync below, whose re-attachment query reads
        // structure.catalogue_slug.
        runStep("structure.catalogue_slug", this::ensureStructureCatalogueSlugColumn);
        runStep("table suite_pay_2fa_challenge", this::ensureSuitePay2faChallengeTable);
        // Creates tenant_storefront_settings, which the settings sync step below alters with plain
        // ALTER statements that fail when the table is absent.
        runStep("schéma storefront", this::ensureStorefrontSchema);
        runStep("schéma présence", this::ensurePresenceSchema);
        runStep("schéma suggestions produit", this::ensureProductSuggestionSchema);
        runStep("colonnes alerte caissière vitrine", this::ensureStorefrontCashierAlertColumns);
        runStep("synchro storefront settings", this::ensureStorefrontSettingsSyncColumns);
        // Adds mouvement_stock.declinaison_id, which the mouvement index step further down
        // indexes.
        runStep("déclinaisons produit", this::ensureEquipementDeclinaisonSchema);
        runStep("colonnes deleted_by", this::ensureDeletedByColumns);
        runStep("facture.from_resto", this::ensureFactureFromRestoColumn);
        // Each call adds the column as its own step, then fills its nulls in separate batch
        // transactions; see migrateUpdateAt. Tables created by the steps above, such as
        // client_status_history, exist by this point.
        migrateUpdateAt("facture_backdate_audit", "modified_at");
        migrateUpdateAt("resto_kitchen_client_request", "create_at");
        migrateUpdateAt("panier_kitchen_client_request", "create_at");
        migrateUpdateAt("client_status_history", "create_at");
        migrateUpdateAt("client_follow_up_recommendation", "analyzed_at");
        migrateUpdateAt("code_promo_usage", "applied_at");
        // Runs after the steps that create the listed tables; a table that is still absent is
        // skipped inside its DO block.
        runStep("backfill suite_data_version", this::backfillMissingSuiteDataVersions);
        // Both foreign key steps first set dangling references to NULL so that adding the
        // constraint does not fail on existing rows.
        runStep("FK pannier.client_id", this::ensurePannierClientRelation);
        runStep("FK payment_fournisseur.fourniseur_id", this::ensurePaymentFournisseurFourniseurRelation);
        // These two build plain, non-concurrent unique indexes inside the step transaction after
        // soft-deleting duplicates.
        runStep("index unique rôle", this::createRoleStructureUserUniqueIndex);
        runStep("index unique département", this::createDepartementStructureUserUniqueIndex);
        // Creates app_startup_migration when absent and otherwise aligns its columns and keys. It
        // must come before the plat options backfill, which checks for this table and writes its
        // marker there.
        runStep("app_startup_migration", true, this::dropAppStartupMigrationTableIfExists);
        runStep(
                "backfill plat options flags existants",
                this::backfillEquipementPlatOptionsFlagsExistantsTrue
        );
        runStep("index mouvement", true, this::createMouvementIndex);
        // Rebuilt on every start, unlike the enum checks below, which are rebuilt only when a
        // value is missing from them.
        runStep("contrainte devis", true, this::undateConstraintDevisStatus);
        runStep("checks support_ticket", true, this::syncSupportTicketEnumCheckConstraints);
        runStep("check category_type", true, this::syncCategoryTypeCheckConstraint);
        runStep("checks enums resto", true, this::syncRestoEnumCheckConstraints);
        runStep("checks payement_type", true, this::syncPayementTypeCheckConstraints);
        runStep(
                "pannier_equipement.fourniseur_id nullable",
                true,
                this::removePannierEquipementFourniseurIdNotNull
        );
        runStep("contraintes devis_equipement inutiles", true, this::removeUnUsedDevisEquipementConstraint);
        runStep("contraintes depense inutiles", true, this::removeUnUsedDepensesConstraint);
        runStep("facture en attente nullable", true, this::removeFactureEnAttenteNotNull);
        runStep("index département actif", true, this::removeDepartementNameStructureActive);
        runStep("check equipement_type", true, this::syncEquipementTypeCheckConstraints);
        runStep("backfill category_id plat boisson", this::backfillPlatBoissonCategoryIds);
        runStep("checks enums divers", true, this::syncOtherEnumTypeCheckConstraints);
        // The remaining calls build or drop indexes with CONCURRENTLY on an autocommit connection,
        // so they cannot run inside runStep; each one logs its own failure.
        createEquipementUniqueIndexConcurrently();
        createEquipementDeclinaisonUniqueIndexConcurrently();
        createClientUniqueIndexConcurrently();
        createUserAccountMatriculeUniqueIndexConcurrently();
        // The drop comes after the attempt to build the (name, structure_id, equipement_type)
        // index above.
        removeEquipementUniqueIndexConcurrently();
        createDashboardPerformanceIndexes();
    }

    /**
     * Makes matricule unique per structure among active users, ignoring case and surrounding
     * spaces. Example: " AB12" and "ab12 " in the same structure both become "ab12" and would
     * conflict. Null or blank matricules are excluded by the same predicate in the duplicate count
     * and in the index, so any number of them may coexist.
     */
    private void createUserAccountMatriculeUniqueIndexConcurrently() {
        String indexName = "uk_user_account_matricule_structure_active";
        if (indexExists(indexName)) {
            log.debug("UniqueIndexMigration: {} déjà présent, skip", indexName);
            return;
        }

        // The count uses the same key expression and WHERE clause as the index below; keeping them
        // identical is what makes a zero count mean the build cannot hit a duplicate.
        long dupCount = countDuplicateGroups("""
                    SELECT COUNT(*) FROM (
                        SELECT structure_id, LOWER(TRIM(matricule)) AS m
                        FROM user_account
                        WHERE delete_at IS NULL
                          AND matricule IS NOT NULL
                          AND TRIM(matricule) <> ''
                        GROUP BY structure_id, LOWER(TRIM(matricule))
                        HAVING COUNT(*) > 1
                    ) d
                    """);

        // Duplicates are left for manual cleanup: this method neither changes nor soft-deletes any
        // user_account row.
        if (dupCount > 0) {
            log.error(
                    "UniqueIndexMigration: {} groupe(s) de doublons matricule/structure — index {} NON créé. Nettoyer puis redémarrer.",
                    dupCount,
                    indexName
            );
            return;
        }

        // IF NOT EXISTS backs up the indexExists check in case the index appeared between that
        // check and this statement.
        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS "
                        + indexName
                        + " ON user_account (structure_id, lower(trim(matricule)))"
                        + " WHERE delete_at IS NULL AND matricule IS NOT NULL AND trim(matricule) <> ''",
                indexName
        );
    }

    /** Runs a SELECT COUNT(*) over duplicate groups; a null or non-numeric result counts as zero. */
    private long countDuplicateGroups(String sql) {
        // Opens a REQUIRED transaction; init calls this outside any step, so the count gets a
        // short transaction of its own.
        Number count = transactionTemplate.execute(status -> {
            Object result = entityManager.createNativeQuery(sql).getSingleResult();
            // COUNT(*) comes back as a Number. Any other result is taken as zero, which lets the
            // index build go ahead.
            return result instanceof Number n ? n : 0;
        });
        // execute may return null, which is also read as zero.
        return count == null ? 0 : count.longValue();
    }

    /**
     * Drops the named constraint if present; IF EXISTS makes a rerun a no-op, but a missing
     * pannier_equipement table still fails the statement and the step.
     */
    private void removePannierEquipementFourniseurIdNotNull() {
        String sql = """
                ALTER TABLE pannier_equipement
                DROP CONSTRAINT IF EXISTS pannier_equipement_fourniseur_id_not_null
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.debug("dropMaContrainte: contrainte pannier_equipement_fourniseur_id_not_null supprimée");
    }

    /**
     * Drops the uk_departement_name_structure_active index if present.
     * uk_departements_structure_user_unique, built earlier in init, is a different index and is
     * not touched.
     */
    private void removeDepartementNameStructureActive() {
        String sql = """
                DROP INDEX IF EXISTS uk_departement_name_structure_active
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.info("================== dropMaContrainte: index uk_departement_name_structure_active supprimée =================");
    }

    /**
     * All DROP actions form one ALTER TABLE statement and apply together: constraints already gone
     * are skipped by IF EXISTS, and if the statement fails, none of them is dropped.
     */
    private void removeUnUsedDevisEquipementConstraint() {
        String sql = """
                ALTER TABLE devis_equipement
                DROP CONSTRAINT IF EXISTS devis_equipement_fourniseur_id_not_null,
                DROP CONSTRAINT IF EXISTS devis_equipement_category_id_not_null,
                DROP CONSTRAINT IF EXISTS devis_equipement_unite_id_not_null,
                DROP CONSTRAINT IF EXISTS devis_equipement_garanty_id_not_null,
                DROP CONSTRAINT IF EXISTS devis_equipement_trock_name_not_null,
                DROP CONSTRAINT IF EXISTS devis_equipement_sub_category_not_null,
                DROP CONSTRAINT IF EXISTS devis_equipement_code_n_p_i_u_not_null
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.debug("dropMaContrainte: contrainte devis_equipement_fourniseur_id_not_null, devis_equipement_category_id_not_null, devis_equipement_unite_id_not_null supprimée");
    }

    /**
     * Same single-statement pattern on depense. It removes the named not-null constraints and the
     * four ..._fkey constraints listed, so those columns are no longer checked by these
     * constraints.
     */
    private void removeUnUsedDepensesConstraint() {
        String sql = """
                ALTER TABLE depense
                 DROP CONSTRAINT IF EXISTS depense_commentaire_not_null,
                 DROP CONSTRAINT IF EXISTS depense_recurrence_period_not_null,
                 DROP CONSTRAINT IF EXISTS depense_already_duplicate_not_null,
                 DROP CONSTRAINT IF EXISTS depense_somme_depense_not_null,
                 DROP CONSTRAINT IF EXISTS depense_api_objet_id_not_null,
                 DROP CONSTRAINT IF EXISTS depense_category_id_not_null,
                 DROP CONSTRAINT IF EXISTS depense_category_id_fkey,
                 DROP CONSTRAINT IF EXISTS depense_commande_id_not_null,
                 DROP CONSTRAINT IF EXISTS depense_label_not_null,
                 DROP CONSTRAINT IF EXISTS depense_structure_id_not_null,
                 DROP CONSTRAINT IF EXISTS depense_url_motif_not_null,
                 DROP CONSTRAINT IF EXISTS depense_validate_by_account_id_not_null,
                 DROP CONSTRAINT IF EXISTS depense_structure_id_fkey,
                 DROP CONSTRAINT IF EXISTS depense_needed_by_account_id_fkey,
                 DROP CONSTRAINT IF EXISTS depense_validate_by_account_id_fkey
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.debug("dropMaContrainte: contrainte inutiles de la table depense supprimée");
    }

    /**
     * Same pattern for one constraint on facture.
     */
    private void removeFactureEnAttenteNotNull() {
        String sql = """
                ALTER TABLE facture
                DROP CONSTRAINT IF EXISTS facture_en_attente_not_null
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.debug("dropMaContrainte: contrainte facture_en_attente_not_null supprimée");
    }

    /**
     * Rebuilds the equipement_type check on each listed table that has that column, then the stock
     * movement and unpaid-history enum checks. Each check is named table_column_check, for example
     * facture_equipement_equipement_type_check, and is left as it is when it already lists every
     * enum name.
     */
    private void syncEquipementTypeCheckConstraints() {
        for (String table : new String[]{
                "addition_equipement",
                "equipement",
                "facture_equipement",
                "devis_equipement",
                "pannier_equipement",
                "bon_commande_equipement",
                "produit_forfaits",
                "mouvement_stock"
        }) {
            refreshEnumCheckIfPresent(table, "equipement_type", EquipementType.values());
        }
        refreshEnumCheckIfPresent(
                "mouvement_stock",
                "mouvement_type",
                MouvementStockType.values()
        );
        refreshEnumCheckIfPresent(
                "mouvement_stock",
                "mouvement_raison_type",
                MouvementStockRaisonType.values()
        );
        refreshEnumCheckIfPresent(
                "impaye_historique",
                "event_type",
                ImpayeEventType.values()
        );
        log.debug("syncEquipementTypeCheckConstraints: equipement_type OK");
    }

    /**
     * Relie les plats/boissons existants à la catégorie dont le titre correspond
     * au champ varchar {@code category}. Seuls les cas non ambigus sont migrés ;
     * les autres restent vides.
     */
    private void backfillPlatBoissonCategoryIds() {
        // The CASE maps only PLAT and BOISSON; for any other type it yields NULL, and
        // c.category_type = NULL is never true, so other equipement rows are not touched. The
        // correlated count rejects ambiguous matches. Example: with exactly one active PLAT
        // category titled "entrées" in the same structure and api_objet_id, a plat whose category
        // is " Entrées " gets linked; with two such categories the count is 2 and the plat stays
        // unlinked. Only rows with an empty category_id are considered, so a rerun changes nothing
        // already linked.
        int n = entityManager.createNativeQuery("""
                UPDATE equipement e
                SET category_id = c.id
                FROM category c
                WHERE e.delete_at IS NULL
                  AND c.delete_at IS NULL
                  AND (e.category_id IS NULL OR btrim(e.category_id) = '')
                  AND e.category IS NOT NULL
                  AND btrim(e.category) <> ''
                  AND e.structure_id = c.structure_id
                  AND e.api_objet_id = c.api_objet_id
                  AND lower(btrim(e.category)) = lower(btrim(c.titre))
                  AND c.category_type = CASE e.equipement_type
                        WHEN 'PLAT' THEN 'PLAT'
                        WHEN 'BOISSON' THEN 'BOISSON'
                        ELSE NULL
                      END
                  AND (
                        SELECT count(*)
                        FROM category c2
                        WHERE c2.delete_at IS NULL
                          AND c2.structure_id = e.structure_id
                          AND c2.api_objet_id = e.api_objet_id
                          AND lower(btrim(c2.titre)) = lower(btrim(e.category))
                          AND c2.category_type = c.category_type
                      ) = 1
                """).executeUpdate();
        // n is the number of equipement rows linked in this run.
        log.info("backfill category_id plat/boisson: {} ligne(s)", n);
    }

    /**
     * Each call rebuilds the check only when the table and column exist and the current check
     * lacks one of the enum names.
     */
    private void syncOtherEnumTypeCheckConstraints() {
        refreshEnumCheckIfPresent("client", "client_type", ClientType.values());
        refreshEnumCheckIfPresent("client", "last_follow_up_type", ClientFollowUpType.values());
        refreshEnumCheckIfPresent("code_promo_client", "code_promo_type", CodePromoType.values());
        refreshEnumCheckIfPresent("registration_promo_code", "code_promo_type", CodePromoType.values());
        refreshEnumCheckIfPresent("code_promo_usage", "code_promo_type_snapshot", CodePromoType.values());
        refreshEnumCheckIfPresent("commande", "commande_type", CommandeType.values());
        refreshEnumCheckIfPresent("crm_folder", "folder_type", CrmFolderType.values());
        refreshEnumCheckIfPresent("in_app_announcement", "media_type", AnnouncementMediaType.values());
        log.debug("syncOtherEnumTypeCheckConstraints: OK");
    }

    /**
     * Drops the older name/structure unique index without blocking reads and writes on equipement.
     * indexExists skips the connection work once the index is gone.
     */
    private void removeEquipementUniqueIndexConcurrently() {
        final String index = "uk_equipement_name_structure_active";
        if (!indexExists(index)) {
            log.debug("Index déjà supprimé, skip");
            return;
        }
        execConcurrently("DROP INDEX CONCURRENTLY IF EXISTS " + index, index);
    }

    /**
     * Makes equipement unique on (name, structure_id, equipement_type) among active rows. Unlike
     * the client and matricule indexes, duplicates are resolved before the build, by soft-deleting
     * them.
     */
    private void createEquipementUniqueIndexConcurrently() {
        String indexName = "uk_equipement_name_equipement_type_structure_active";
        if (indexExists(indexName)) {
            log.debug("UniqueIndexMigration: {} déjà présent, skip", indexName);
            return;
        }
        // The dedupe commits in its own transaction before the build, because the concurrent build
        // runs on a separate connection and needs the soft-deletes committed. Example: three
        // active rows with the same name, structure and type, created at t1 < t2 < t3: DISTINCT ON
        // keeps the t3 row and the other two get delete_at = NOW(). Because of NULLS LAST, a row
        // with a null create_at is kept only when no row in its group has a date.
        transactionTemplate.execute(status -> {
            entityManager.createNativeQuery("""
                    UPDATE equipement
                    SET delete_at = NOW()
                    WHERE delete_at IS NULL
                      AND id NOT IN (
                          SELECT DISTINCT ON (name, structure_id, equipement_type) id
                            FROM equipement
                            WHERE delete_at IS NULL
                            ORDER BY name, structure_id, equipement_type, create_at DESC NULLS LAST
                      )
                    """).executeUpdate();
            return null;
        });
        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS " + indexName
                        + " ON equipement (name, structure_id, equipement_type) WHERE delete_at IS NULL",
                indexName
        );
    }

    /**
     * Creates the table when absent and otherwise aligns the existing one; it does not drop the
     * table. It runs under the advisory lock, so two instances do not align it at the same time.
     */
    private void dropAppStartupMigrationTableIfExists() {
        if (!tableExists("app_startup_migration")) {
            createAppStartupMigrationTable();
            return;
        }
        ensureAppStartupMigrationSchemaAndConstraints();
    }

    /**
     * Fresh layout: a text id primary key plus a unique index on (migration_key, structure_id).
     * PostgreSQL does not treat two NULL structure_id values as equal in that index, so uniqueness
     * per key holds only for rows with a non-null structure_id.
     */
    private void createAppStartupMigrationTable() {
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS app_startup_migration (
                    id TEXT PRIMARY KEY,
                    migration_key VARCHAR(120) NOT NULL,
                    structure_id VARCHAR(120),
                    executed_at TIMESTAMPTZ NOT NULL,
                    note TEXT,
                    suite_data_version BIGINT NOT NULL DEFAULT 0,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT now(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT now(),
                    delete_at TIMESTAMPTZ
                )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uq_app_startup_migration_key_structure
                ON app_startup_migration (migration_key, structure_id)
                """).executeUpdate();
    }

    /**
     * Aligns an existing table in a fixed order: add the missing columns, fill empty ids, remove
     * duplicates, move the primary key to id, then add the unique index. The order matters: the
     * primary key needs every id filled and distinct, and two rows for one key/structure pair
     * would derive the same id.
     */
    private void ensureAppStartupMigrationSchemaAndConstraints() {
        // On an existing table this leaves every row with a NULL id; the ids are filled further
        // down.
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ADD COLUMN IF NOT EXISTS id TEXT
                """)
                .executeUpdate();
        // NOT NULL with a default is accepted on a populated table because PostgreSQL gives
        // existing rows the default.
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ADD COLUMN IF NOT EXISTS suite_data_version BIGINT NOT NULL DEFAULT 0
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ADD COLUMN IF NOT EXISTS create_at TIMESTAMPTZ NOT NULL DEFAULT now()
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ADD COLUMN IF NOT EXISTS update_at TIMESTAMPTZ NOT NULL DEFAULT now()
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ADD COLUMN IF NOT EXISTS delete_at TIMESTAMPTZ
                """)
                .executeUpdate();
        // The two SET DEFAULT statements handle create_at and update_at columns that already
        // existed without a default, where ADD COLUMN IF NOT EXISTS changed nothing.
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ALTER COLUMN create_at SET DEFAULT now()
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ALTER COLUMN update_at SET DEFAULT now()
                """)
                .executeUpdate();
        // The derived id is "<trimmed structure_id or global>:<migration_key>". Example:
        // structure_id NULL or "  " with key k1 gives "global:k1"; " s7 " with key k1 gives
        // "s7:k1". Only rows whose id is null or blank are changed.
        entityManager
                .createNativeQuery("""
                    UPDATE app_startup_migration
                    SET id = (
                        CASE
                            WHEN structure_id IS NULL OR TRIM(structure_id) = '' THEN 'global'
                            ELSE TRIM(structure_id)
                        END
                    ) || ':' || migration_key
                    WHERE id IS NULL OR TRIM(id) = ''
                """)
                .executeUpdate();
        // Keeps one row per migration_key and normalized structure. Rows are identified by ctid,
        // the physical row address, because the table may not yet have a usable key. The latest
        // executed_at wins, then update_at, then create_at, with nulls ranked last. Example: two
        // rows for key k1 with no structure, executed at t1 < t2, leave only the t2 row.
        entityManager
                .createNativeQuery("""
                    DELETE FROM app_startup_migration a
                    WHERE a.ctid NOT IN (
                        SELECT DISTINCT ON (
                            migration_key,
                            CASE
                                WHEN structure_id IS NULL OR TRIM(structure_id) = '' THEN 'global'
                                ELSE TRIM(structure_id)
                            END
                        ) ctid
                        FROM app_startup_migration
                        ORDER BY
                            migration_key,
                            CASE
                                WHEN structure_id IS NULL OR TRIM(structure_id) = '' THEN 'global'
                                ELSE TRIM(structure_id)
                            END,
                            executed_at DESC NULLS LAST,
                            update_at DESC NULLS LAST,
                            create_at DESC NULLS LAST
                    )
                """)
                .executeUpdate();
        // Runs only when the key is not already exactly (id), so an aligned table keeps its
        // constraint untouched.
        if (!primaryKeyIsOnId("app_startup_migration")) {
            entityManager
                    .createNativeQuery("""
                        ALTER TABLE app_startup_migration DROP CONSTRAINT IF EXISTS app_startup_migration_pkey
                    """)
                    .executeUpdate();
            // Adding the key fails if any id is still null or repeated; the step's transaction
            // then rolls back every change made above.
            entityManager
                    .createNativeQuery("""
                        ALTER TABLE app_startup_migration ADD CONSTRAINT app_startup_migration_pkey PRIMARY KEY (id)
                    """)
                    .executeUpdate();
        }
        // Same index as on the creation path; IF NOT EXISTS makes it a no-op once it exists.
        entityManager
                .createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uq_app_startup_migration_key_structure
                    ON app_startup_migration (migration_key, structure_id)
                """)
                .executeUpdate();
        log.info("UniqueIndexMigration: app_startup_migration alignée (colonnes + PK(id) + unique key/structure)");
    }

    /**
     * One-shot data backfill : tous les plats existants (PLAT, hors supprimés) ont
     * {@code plat_supplements_actif} et {@code plat_preferences_actif} = TRUE.
     *
     * <p>Un marqueur dans {@code app_startup_migration} (clé + structure_id nil) évite toute
     * double exécution.
     */
    private void backfillEquipementPlatOptionsFlagsExistantsTrue() {
        // When an earlier step failed to add a flag column or the marker table, this step logs and
        // returns instead of failing.
        if (!tableExists("equipement")
                || !columnExists("equipement", "plat_supplements_actif")
                || !columnExists("equipement", "plat_preferences_actif")
                || !tableExists("app_startup_migration")) {
            log.info(
                    "UniqueIndexMigration: {} skip (prérequis absents)",
                    "equipement_plat_options_flags_existants_true_v1");
            return;
        }
        // The lookup uses the same key and structure id that the insert below writes. The update
        // and the insert run in the same step transaction, so if either fails, neither stays and
        // the backfill is tried again on the next start.
        Number already = (Number) entityManager
                .createNativeQuery("""
                    SELECT COUNT(*) FROM app_startup_migration
                    WHERE migration_key = :migrationKey
                      AND structure_id = :structureId
                    """)
                .setParameter("migrationKey", "equipement_plat_options_flags_existants_true_v1")
                .setParameter("structureId", "00000000-0000-0000-0000-000000000000")
                .getSingleResult();
        if (already.longValue() > 0) {
            log.info(
                    "UniqueIndexMigration: {} déjà exécutée, aucune écriture",
                    "equipement_plat_options_flags_existants_true_v1");
            return;
        }
        // Sets both flags for active PLAT rows that have either flag false or null; IS DISTINCT
        // FROM TRUE treats NULL like FALSE. Example: a plat with (false, true) becomes (true,
        // true). A plat already at (true, true) is not rewritten and keeps its update_at.
        int updated = entityManager
                .createNativeQuery("""
                    UPDATE equipement
                    SET plat_supplements_actif = TRUE,
                        plat_preferences_actif = TRUE,
                        update_at = NOW()
                    WHERE equipement_type = 'PLAT'
                      AND delete_at IS NULL
                      AND (
                            plat_supplements_actif IS DISTINCT FROM TRUE
                         OR plat_preferences_actif IS DISTINCT FROM TRUE
                      )
                    """)
                .executeUpdate();
        // The id follows the "<structure>:<key>" format that the alignment step derives for rows
        // with an empty id, so the marker carries the id that step would compute.
        String markerId = "00000000-0000-0000-0000-000000000000:equipement_plat_options_flags_existants_true_v1";
        entityManager
                .createNativeQuery("""
                    INSERT INTO app_startup_migration (
                        id, migration_key, structure_id, executed_at, note,
                        create_at, update_at, suite_data_version
                    ) VALUES (
                        :id, :migrationKey, :structureId, NOW(), :note,
                        NOW(), NOW(), 0
                    )
                    """)
                .setParameter("id", markerId)
                .setParameter("migrationKey", "equipement_plat_options_flags_existants_true_v1")
                .setParameter("structureId", "00000000-0000-0000-0000-000000000000")
                .setParameter("note", "Backfill one-shot: plats existants plat_supplements_actif / plat_preferences_actif = TRUE")
                .executeUpdate();
        log.info("UniqueIndexMigration: {} — {} plat(s) mis à jour, marqueur posé",
                "equipement_plat_options_flags_existants_true_v1", updated);
    }

    /** PK portée uniquement par {@code id}. */
    private boolean primaryKeyIsOnId(String tableName) {
        // Lists the primary key columns in attribute order, joining pg_constraint (contype 'p') to
        // pg_attribute through the conkey array.
        @SuppressWarnings("unchecked")
        List<String> cols = entityManager
                .createNativeQuery("""
                    SELECT a.attname
                    FROM pg_constraint c
                    JOIN pg_class t ON t.oid = c.conrelid
                    JOIN pg_namespace n ON n.oid = t.relnamespace
                    JOIN unnest(c.conkey) AS k(attnum) ON true
                    JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = k.attnum
                    WHERE n.nspname = 'public'
                      AND t.relname = :tableName
                      AND c.contype = 'p'
                    ORDER BY a.attnum
                """)
                .setParameter("tableName", tableName)
                .getResultList();
        // True only for a single-column key named id, in any case. A composite key such as
        // (migration_key, structure_id), or no key at all, returns false. The size check comes
        // first, so getFirst is never called on an empty list.
        return cols.size() == 1 && "id".equalsIgnoreCase(cols.getFirst());
    }

    /**
     * Looks only in the public schema; information_schema.tables also lists views, so a view with
     * that name counts as present.
     */
    private boolean tableExists(String tableName) {
        Number count = (Number) entityManager
                .createNativeQuery("""
                    SELECT COUNT(*) FROM information_schema.tables
                    WHERE table_schema = 'public' AND table_name = :tableName
                    """)
                .setParameter("tableName", tableName)
                .getSingleResult();
        return count.longValue() > 0;
    }

    /**
     * Crée la table shedlock si absente.
     */
    private void createShedlockTable() {
        // The primary key allows one row per lock name. The statement is a no-op when the table
        // already exists, whatever its columns.
        entityManager
                .createNativeQuery("""
            CREATE TABLE IF NOT EXISTS shedlock (
                name       VARCHAR(64)  NOT NULL,
                lock_until TIMESTAMP    NOT NULL,
                locked_at  TIMESTAMP    NOT NULL,
                locked_by  VARCHAR(255) NOT NULL,
                PRIMARY KEY (name)
            )
            """).executeUpdate();
        log.debug("createShedlockTable: table shedlock OK");
    }

    /**
     * Crée les 2 tables Spring Session (JDBC) : {@code spring_session} et
     * {@code spring_session_attributes}, avec leurs index.
     */
    private void createSpringSessionTables() {
        // Created only when absent; an existing table with other columns is left unchanged.
        // spring_session_ix1 makes session_id unique, and deleting a spring_session row removes
        // its attribute rows through ON DELETE CASCADE.
        entityManager
                .createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS spring_session (
                        primary_id CHAR(36) NOT NULL,
                        session_id CHAR(36) NOT NULL,
                        creation_time BIGINT NOT NULL,
                        last_access_time BIGINT NOT NULL,
                        max_inactive_interval INT NOT NULL,
                        expiry_time BIGINT NOT NULL,
                        principal_name VARCHAR(100),
                        CONSTRAINT spring_session_pkey PRIMARY KEY (primary_id)
                    )
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS spring_session_ix1 ON spring_session (session_id)
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS spring_session_ix2 ON spring_session (expiry_time)
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS spring_session_ix3 ON spring_session (principal_name)
                """)
                .executeUpdate();

        entityManager
                .createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS spring_session_attributes (
                        session_primary_id CHAR(36) NOT NULL,
                        attribute_name VARCHAR(200) NOT NULL,
                        attribute_bytes BYTEA NOT NULL,
                        CONSTRAINT spring_session_attributes_pkey PRIMARY KEY (session_primary_id, attribute_name),
                        CONSTRAINT spring_session_attributes_fk FOREIGN KEY (session_primary_id)
                            REFERENCES spring_session (primary_id) ON DELETE CASCADE
                    )
                """)
                .executeUpdate();
        log.debug("createSpringSessionTables: tables spring_session OK");
    }

    /**
     * Both are partial indexes over active movements only. The second needs
     * mouvement_stock.declinaison_id, added by the declinaison step earlier in init, and fails the
     * step if that column is missing. They are built without CONCURRENTLY inside the step
     * transaction, which blocks writes to mouvement_stock while they build.
     */
    private void createMouvementIndex() {
        entityManager
                .createNativeQuery("""
            CREATE INDEX IF NOT EXISTS idx_mouvement_stock_equipement_structure_not_deleted
                ON mouvement_stock (equipement_id, structure_id)
                WHERE delete_at IS NULL
            """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
            CREATE INDEX IF NOT EXISTS idx_mouvement_stock_equipement_declinaison_not_deleted
                ON mouvement_stock (equipement_id, declinaison_id)
                WHERE delete_at IS NULL
            """)
                .executeUpdate();
        log.debug("createMouvementIndex: index mouvement_stock OK");
    }

    /**
     * Creates the variant table with its full layout on a database that lacks it; on an older
     * table, the addColumnIfAbsent calls below add whatever is missing. It then adds the variant
     * reference to the line tables, the foreign key to equipement and the sync triggers, all in
     * one step transaction.
     */
    private void ensureEquipementDeclinaisonSchema() {
        entityManager
                .createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS equipement_declinaison (
                        id VARCHAR(255) PRIMARY KEY,
                        api_objet_id VARCHAR(255) NOT NULL DEFAULT '',
                        structure_id VARCHAR(255) NOT NULL,
                        equipement_id VARCHAR(255) NOT NULL,
                        axe1_libelle VARCHAR(255) NOT NULL DEFAULT '',
                        axe1_valeur VARCHAR(255) NOT NULL DEFAULT '',
                        axe2_libelle VARCHAR(255) NOT NULL DEFAULT '',
                        axe2_valeur VARCHAR(255) NOT NULL DEFAULT '',
                        libelle VARCHAR(512) NOT NULL DEFAULT '',
                        code_bar VARCHAR(255) NOT NULL DEFAULT '',
                        ordre INTEGER NOT NULL DEFAULT 0,
                        qte_ouverture DOUBLE PRECISION NOT NULL DEFAULT 0,
                        qte_restante DOUBLE PRECISION NOT NULL DEFAULT 0,
                        suite_data_version BIGINT NOT NULL DEFAULT 0,
                        local_change BOOLEAN NOT NULL DEFAULT FALSE,
                        modified_by_device_id TEXT,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT now(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT now(),
                        delete_at TIMESTAMPTZ
                    )
                """)
                .executeUpdate();
        // On an existing table the definitions used here apply, and they differ from CREATE TABLE
        // for structure_id, equipement_id, create_at and update_at: these arrive nullable and
        // without defaults, so adding them cannot fail on existing rows.
        addColumnIfAbsent("equipement_declinaison", "api_objet_id", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "structure_id", "VARCHAR(255)");
        addColumnIfAbsent("equipement_declinaison", "equipement_id", "VARCHAR(255)");
        addColumnIfAbsent("equipement_declinaison", "axe1_libelle", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "axe1_valeur", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "axe2_libelle", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "axe2_valeur", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "libelle", "VARCHAR(512) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "code_bar", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfAbsent("equipement_declinaison", "ordre", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfAbsent("equipement_declinaison", "qte_ouverture", "DOUBLE PRECISION NOT NULL DEFAULT 0");
        addColumnIfAbsent("equipement_declinaison", "qte_restante", "DOUBLE PRECISION NOT NULL DEFAULT 0");
        addColumnIfAbsent("equipement_declinaison", "suite_data_version", "BIGINT NOT NULL DEFAULT 0");
        addColumnIfAbsent("equipement_declinaison", "local_change", "BOOLEAN NOT NULL DEFAULT FALSE");
        addColumnIfAbsent("equipement_declinaison", "modified_by_device_id", "TEXT");
        addColumnIfAbsent("equipement_declinaison", "create_at", "TIMESTAMPTZ");
        addColumnIfAbsent("equipement_declinaison", "update_at", "TIMESTAMPTZ");
        addColumnIfAbsent("equipement_declinaison", "delete_at", "TIMESTAMPTZ");

        // The line tables get a nullable declinaison_id; addColumnIfAbsent skips any of them that
        // does not exist.
        addColumnIfAbsent("mouvement_stock", "declinaison_id", "VARCHAR(255)");
        addColumnIfAbsent("facture_equipement", "declinaison_id", "VARCHAR(255)");
        addColumnIfAbsent("pannier_equipement", "declinaison_id", "VARCHAR(255)");
        addColumnIfAbsent("devis_equipement", "declinaison_id", "VARCHAR(255)");

        // The existence test looks the name up in pg_constraint for the whole database, not for
        // this table. Adding the key fails if any non-null equipement_id has no matching
        // equipement row, and the step then rolls back.
        entityManager
                .createNativeQuery("""
                    DO $$
                    BEGIN
                        IF NOT EXISTS (
                            SELECT 1 FROM pg_constraint WHERE conname = 'fk_equipement_declinaison_equipement'
                        ) THEN
                            ALTER TABLE equipement_declinaison
                                ADD CONSTRAINT fk_equipement_declinaison_equipement
                                FOREIGN KEY (equipement_id) REFERENCES equipement(id)
                                ON DELETE NO ACTION;
                        END IF;
                    END $$
                """)
                .executeUpdate();

        // Both triggers are dropped first and recreated below, so a rerun does not fail on an
        // existing trigger and always ends with the current definition.
        entityManager
                .createNativeQuery("""
                    DROP TRIGGER IF EXISTS trg_update_suite_data_version_equipement_declinaison
                        ON equipement_declinaison
                """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    DROP TRIGGER IF EXISTS trg_equipement_declinaison_set_local_change
                        ON equipement_declinaison
                """)
                .executeUpdate();
        // Each trigger is created only when its function exists; when a function is missing, the
        // table is left without that trigger and no error is raised.
        entityManager
                .createNativeQuery("""
                    DO $$
                    BEGIN
                        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
                            EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_equipement_declinaison
                                BEFORE INSERT OR UPDATE ON equipement_declinaison
                                FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                        END IF;
                        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change') THEN
                            EXECUTE 'CREATE TRIGGER trg_equipement_declinaison_set_local_change
                                BEFORE INSERT OR UPDATE ON equipement_declinaison
                                FOR EACH ROW EXECUTE FUNCTION set_local_change()';
                        END IF;
                    END $$
                """)
                .executeUpdate();

        log.info("UniqueIndexMigration: equipement_declinaison OK");
    }

    /** Unicité des axes actifs, index créé en CONCURRENTLY. */
    private void createEquipementDeclinaisonUniqueIndexConcurrently() {
        // Example: for one equipement, axes (" Rouge ", "M") and ("rouge", "m ") become the same
        // key and would conflict; a soft-deleted variant is outside the index and does not count.
        if (indexExists("uk_equipement_declinaison_axes_active")) {
            return;
        }
        execConcurrently("CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS uk_equipement_declinaison_axes_active ON equipement_declinaison (equipement_id, lower(trim(axe1_valeur)), lower(trim(axe2_valeur))) WHERE delete_at IS NULL",
                "uk_equipement_declinaison_axes_active");
    }

    /**
     * Adds structure_id, copies structure_source_id into empty values, then sets NOT NULL. If a
     * row ends up with neither value, SET NOT NULL fails and the whole step, added column
     * included, rolls back, so the table is unchanged for the next start.
     */
    private void ensureStructureAssocierStructureId() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE structure_associer
                ADD COLUMN IF NOT EXISTS structure_id VARCHAR(255)
            """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
            UPDATE structure_associer
            SET structure_id = structure_source_id
            WHERE structure_id IS NULL OR TRIM(structure_id) = ''
            """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
            ALTER TABLE structure_associer
                ALTER COLUMN structure_id SET NOT NULL
            """)
                .executeUpdate();
        log.debug("ensureStructureAssocierStructureId: colonne structure_id OK");
    }

    /**
     * Copies structure_id from the parent tache into empty values. Rows with no matching tache, or
     * whose tache has a blank structure_id, stay null, and the column is left nullable.
     */
    private void ensureTacheEquipementStructureId() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE tache_equipement
                ADD COLUMN IF NOT EXISTS structure_id VARCHAR(255)
            """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
            UPDATE tache_equipement te
            SET structure_id = t.structure_id
            FROM tache t
            WHERE te.tache_id = t.id
              AND t.structure_id IS NOT NULL
              AND TRIM(t.structure_id) <> ''
              AND (te.structure_id IS NULL OR TRIM(te.structure_id) = '')
            """)
                .executeUpdate();
        log.debug("ensureTacheEquipementStructureId: colonne structure_id OK");
    }

    /**
     * Nullable, with no default; existing rows read NULL.
     */
    private void ensureCustomPriseZoneIdColumn() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE custom_prise
                ADD COLUMN IF NOT EXISTS zone_id VARCHAR(255)
            """)
                .executeUpdate();
        log.debug("ensureCustomPriseZoneIdColumn: colonne zone_id OK");
    }

    /**
     * Four nullable columns: heure_debut and heure_fin as text of up to 8 characters, date_debut
     * and date_fin as timestamps. Existing rows read NULL in all four.
     */
    private void ensureCustomPriseHoraireColumns() {
        entityManager
                .createNativeQuery("""
                    ALTER TABLE custom_prise
                        ADD COLUMN IF NOT EXISTS heure_debut VARCHAR(8)
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE custom_prise
                        ADD COLUMN IF NOT EXISTS heure_fin VARCHAR(8)
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE custom_prise
                        ADD COLUMN IF NOT EXISTS date_debut TIMESTAMPTZ
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE custom_prise
                        ADD COLUMN IF NOT EXISTS date_fin TIMESTAMPTZ
                    """)
                .executeUpdate();
        log.debug("ensureCustomPriseHoraireColumns: colonnes horaire/période OK");
    }

    /**
     * PostgreSQL writes the '' default into existing rows when the column is added, so old rows
     * read an empty string, not NULL.
     */
    private void ensureCodeProduitColumns() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE equipement
                ADD COLUMN IF NOT EXISTS code_produit VARCHAR(255) DEFAULT ''
            """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
            ALTER TABLE facture_equipement
                ADD COLUMN IF NOT EXISTS code_produit VARCHAR(255) DEFAULT ''
            """)
                .executeUpdate();
        log.debug("ensureCodeProduitColumns: colonne code_produit OK");
    }

    /**
     * Also alters transaction; if any table here is missing, the statement fails and the whole
     * step, facture columns included, rolls back.
     */
    private void ensureFactureRectificativeColumns() {
        entityManager
                .createNativeQuery("""
                    ALTER TABLE facture
                        ADD COLUMN IF NOT EXISTS remplace_facture_id VARCHAR(64)
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE facture
                        ADD COLUMN IF NOT EXISTS remplacee_par_facture_id VARCHAR(64)
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE facture
                        ADD COLUMN IF NOT EXISTS remplacee_par_reference VARCHAR(255)
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE facture
                        ADD COLUMN IF NOT EXISTS chaine_racine_id VARCHAR(64)
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE facture
                        ADD COLUMN IF NOT EXISTS encaissement_photo TEXT
                    """)
                .executeUpdate();
        entityManager
                .createNativeQuery("""
                    ALTER TABLE transaction
                        ADD COLUMN IF NOT EXISTS encaissement_groupe_id VARCHAR(64)
                    """)
                .executeUpdate();
        log.info("UniqueIndexMigration: colonnes facture rectificative OK");
    }

    /**
     * Existing depense rows receive 'ESPECE'. This runs before syncPayementTypeCheckConstraints
     * rebuilds the depense.payement_type check, and that rebuild succeeds only if every stored
     * value, this default included, is a PayementType name.
     */
    private void ensureDepensePayementTypeColumn() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE depense
                ADD COLUMN IF NOT EXISTS payement_type VARCHAR(64) DEFAULT 'ESPECE'
            """)
                .executeUpdate();
        log.debug("ensureDepensePayementTypeColumn: colonne payement_type OK");
    }

	/**
	 * Colonnes sur {@code structure}.
	 */
	private void ensureStructureDisplayPrixUnitaireColumn() {
		// Existing structures read FALSE once the column is added.
		entityManager.createNativeQuery("""
			    ALTER TABLE structure
			        ADD COLUMN IF NOT EXISTS display_prix_unitaire BOOLEAN DEFAULT FALSE
			""").executeUpdate();
		log.debug("ensureStructureDisplayPrixUnitaireColumn: colonne display_prix_unitaire OK");
	}

	/**
	 * Same pattern as display_prix_unitaire: existing rows read FALSE.
	 */
	private void ensureStructureDisplayPrixBonCommandeColumn() {
		entityManager.createNativeQuery("""
			    ALTER TABLE structure
			        ADD COLUMN IF NOT EXISTS display_prix_bon_commande BOOLEAN DEFAULT FALSE
			""").executeUpdate();
		log.debug("ensureStructureDisplayPrixBonCommandeColumn: colonne display_prix_bon_commande OK");
	}

	/** Slug public du catalogue. */
	private void ensureStructureCatalogueSlugColumn() {
		// Nullable and not unique here; the storefront settings sync reads it when it re-attaches
		// settings rows to structures.
		entityManager.createNativeQuery("""
			    ALTER TABLE structure
			        ADD COLUMN IF NOT EXISTS catalogue_slug VARCHAR(120)
			""").executeUpdate();
		log.debug("ensureStructureCatalogueSlugColumn: colonne catalogue_slug OK");
	}

	/**
	 * Colonnes de synchronisation (id, structure, version, local_change) sur {@code tenant_storefront_settings}.
	 */
	private void ensureStorefrontSettingsSyncColumns() {
		// Each sync column is added in its own IF NOT EXISTS statement, so a table that already
		// has some of them still gets the rest.
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS structure_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS suite_data_version BIGINT NOT NULL DEFAULT 0
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS update_at TIMESTAMPTZ
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS create_at TIMESTAMPTZ DEFAULT now()
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS local_change BOOLEAN NOT NULL DEFAULT false
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE tenant_storefront_settings
			        ADD COLUMN IF NOT EXISTS modified_by_device_id TEXT
			""").executeUpdate();

		// Rows without an id take tenant_id and are flagged local_change = true.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings
			    SET id = tenant_id,
			        local_change = true
			    WHERE id IS NULL OR TRIM(id) = ''
			""").executeUpdate();
		// structure_id is filled only where tenant_id is itself a structure id. In the
		// re-attachment below, a row whose tenant_id equals an abonnement_id and matches no
		// structure id moves to the structure with the same catalogue_slug, or else to the oldest
		// active structure of that abonnement, unless that structure already owns a settings row.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings AS t
			    SET structure_id = s.id
			    FROM structure AS s
			    WHERE s.id = t.tenant_id
			      AND (t.structure_id IS NULL OR TRIM(t.structure_id) = '')
			""").executeUpdate();

		// Rattacher à leur structure les lignes dont tenant_id est un abonnement sans structure de même id.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings AS t
			    SET tenant_id = s.id,
			        id = s.id,
			        structure_id = s.id
			    FROM structure AS s
			    WHERE s.delete_at IS NULL
			      AND s.abonnement_id IS NOT NULL
			      AND TRIM(s.abonnement_id) <> ''
			      AND t.tenant_id = s.abonnement_id
			      AND NOT EXISTS (SELECT 1 FROM structure sx WHERE sx.id = t.tenant_id)
			      AND (
			            lower(COALESCE(s.catalogue_slug, '')) = lower(t.tenant_slug)
			         OR s.id = (
			                SELECT s2.id FROM structure s2
			                WHERE s2.abonnement_id = t.tenant_id
			                  AND s2.delete_at IS NULL
			                ORDER BY s2.create_at NULLS LAST
			                LIMIT 1
			            )
			      )
			      AND NOT EXISTS (
			            SELECT 1 FROM tenant_storefront_settings own WHERE own.tenant_id = s.id
			      )
			""").executeUpdate();

		// Final fallback: anything still empty takes tenant_id, and the timestamps come from the
		// older updated_at column, else now(). Example: a re-attached row keeps the structure_id
		// set above, while a row that matched nothing gets structure_id = id = tenant_id.
		entityManager.createNativeQuery("""
			    UPDATE tenant_storefront_settings
			    SET structure_id = COALESCE(NULLIF(TRIM(structure_id), ''), tenant_id),
			        id = COALESCE(NULLIF(TRIM(id), ''), tenant_id),
			        update_at = COALESCE(update_at, updated_at, now()),
			        create_at = COALESCE(create_at, updated_at, now())
			""").executeUpdate();

		// Building this index fails if two rows share an id, and the whole step then rolls back.
		entityManager.createNativeQuery("""
			    CREATE UNIQUE INDEX IF NOT EXISTS uq_storefront_settings_id
			        ON tenant_storefront_settings (id)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_settings_structure
			        ON tenant_storefront_settings (structure_id)
			""").executeUpdate();
		// Plain indexes on structure_id and suite_data_version; they are built inside the step
		// transaction.
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_settings_version
			        ON tenant_storefront_settings (suite_data_version)
			""").executeUpdate();

		// Supprimer les triggers avant de les recréer pour éviter les doublons.
		entityManager.createNativeQuery("""
			    DROP TRIGGER IF EXISTS trg_update_suite_data_version_tenant_storefront_settings
			        ON tenant_storefront_settings
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    DROP TRIGGER IF EXISTS trg_tenant_storefront_settings_set_local_change
			        ON tenant_storefront_settings
			""").executeUpdate();

		// Versions et triggers seulement si les fonctions correspondantes existent.
		entityManager.createNativeQuery("""
			    DO $$
			    BEGIN
			        IF EXISTS (
			            SELECT 1 FROM pg_proc WHERE proname = 'get_next_suite_data_version'
			        ) THEN
			            UPDATE tenant_storefront_settings
			            SET suite_data_version = get_next_suite_data_version(structure_id::uuid)
			            WHERE (suite_data_version IS NULL OR suite_data_version = 0)
			              AND structure_id ~* '^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$';
			        END IF;
			        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
			            EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_tenant_storefront_settings
			                BEFORE INSERT OR UPDATE ON tenant_storefront_settings
			                FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
			        END IF;
			        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change') THEN
			            EXECUTE 'CREATE TRIGGER trg_tenant_storefront_settings_set_local_change
			                BEFORE INSERT OR UPDATE ON tenant_storefront_settings
			                FOR EACH ROW EXECUTE FUNCTION set_local_change()';
			        END IF;
			    END $$
			""").executeUpdate();

		log.info("tenant_storefront_settings: colonnes de synchro OK");
	}

	/**
	 * Crée ou complète les tables de la vitrine (paramètres, commandes, réservations).
	 */
	private void ensureStorefrontSchema() {
		// Tables are created only when absent; the ALTER statements further down add the newer
		// columns to older tables.
		entityManager.createNativeQuery("""
			    CREATE TABLE IF NOT EXISTS tenant_storefront_settings (
			        tenant_id      VARCHAR(64)  NOT NULL PRIMARY KEY,
			        tenant_slug    VARCHAR(120) NOT NULL,
			        configuration  JSONB        NOT NULL,
			        published      BOOLEAN      NOT NULL DEFAULT FALSE,
			        updated_at     TIMESTAMPTZ  NOT NULL DEFAULT now(),
			        CONSTRAINT uq_storefront_slug UNIQUE (tenant_slug)
			    )
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_slug ON tenant_storefront_settings (tenant_slug)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE TABLE IF NOT EXISTS storefront_order (
			        id              VARCHAR(64) PRIMARY KEY,
			        structure_id    VARCHAR(64) NOT NULL,
			        reference       VARCHAR(80) NOT NULL,
			        client_name     VARCHAR(255),
			        client_phone    VARCHAR(64),
			        client_email    VARCHAR(255),
			        montant         DOUBLE PRECISION NOT NULL DEFAULT 0,
			        statut          VARCHAR(40) NOT NULL DEFAULT 'EN_ATTENTE',
			        payment_mode    VARCHAR(60),
			        lignes_json     TEXT,
			        suite_pay_ref   VARCHAR(255),
			        payment_url     VARCHAR(1000),
			        notes           TEXT,
			        create_at       TIMESTAMPTZ NOT NULL DEFAULT now(),
			        update_at       TIMESTAMPTZ,
			        delete_at       TIMESTAMPTZ
			    )
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_order_structure
			        ON storefront_order (structure_id) WHERE delete_at IS NULL
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE TABLE IF NOT EXISTS storefront_reservation (
			        id              VARCHAR(64) PRIMARY KEY,
			        structure_id    VARCHAR(64) NOT NULL,
			        client_name     VARCHAR(255),
			        client_phone    VARCHAR(64),
			        type            VARCHAR(60) NOT NULL DEFAULT 'RENDEZ_VOUS',
			        libelle         VARCHAR(255),
			        service_id      VARCHAR(64),
			        date_rdv        DATE,
			        heure_rdv       VARCHAR(16),
			        statut          VARCHAR(40) NOT NULL DEFAULT 'EN_ATTENTE',
			        notes           TEXT,
			        create_at       TIMESTAMPTZ NOT NULL DEFAULT now(),
			        update_at       TIMESTAMPTZ,
			        delete_at       TIMESTAMPTZ
			    )
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    CREATE INDEX IF NOT EXISTS idx_storefront_reservation_structure
			        ON storefront_reservation (structure_id) WHERE delete_at IS NULL
			""").executeUpdate();

		// Added after creation so tables created before these columns existed get them too.
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS payment_statut VARCHAR(40)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS facture_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS facture_reference VARCHAR(80)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS resto_commande_id VARCHAR(64)
			""").executeUpdate();
		// Splits payment state out of statut in three ordered updates. Paid-like statuts first set
		// payment_statut to PAYE, every remaining null becomes NON_PAYE, and only then are the
		// paid-like statuts reset to EN_ATTENTE. In the reverse order, which orders were paid
		// would be lost. Example: statut "payee" gives payment_statut PAYE and statut EN_ATTENTE;
		// a rerun finds nothing to change.
		entityManager.createNativeQuery("""
			    UPDATE storefront_order
			    SET payment_statut = 'PAYE'
			    WHERE payment_statut IS NULL
			      AND UPPER(COALESCE(statut, '')) IN ('PAYEE', 'PAYE', 'COMPLETE', 'SUCCESS')
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    UPDATE storefront_order
			    SET payment_statut = 'NON_PAYE'
			    WHERE payment_statut IS NULL
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    UPDATE storefront_order
			    SET statut = 'EN_ATTENTE'
			    WHERE UPPER(COALESCE(statut, '')) IN ('PAYEE', 'PAYE', 'COMPLETE', 'SUCCESS')
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ALTER COLUMN payment_statut SET DEFAULT 'NON_PAYE'
			""").executeUpdate();
		// Succeeds because the two updates above left no null payment_statut.
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_order ALTER COLUMN payment_statut SET NOT NULL
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS devis_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS devis_reference VARCHAR(80)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS tache_id VARCHAR(64)
			""").executeUpdate();
		entityManager.createNativeQuery("""
			    ALTER TABLE storefront_reservation ADD COLUMN IF NOT EXISTS tache_reference VARCHAR(80)
			""").executeUpdate();
		// Called inside this step, so storefront_order exists before its sync columns and triggers
		// are added.
		ensureStorefrontOrderSyncColumns();
		log.info("UniqueIndexMigration: schéma storefront OK");
	}

	/**
	 * Tables des suggestions produit et de leurs médias, avec la contrainte de workflow.
	 */
	private void ensureProductSuggestionSchema() {
		// The columns created here are nullable except status, which defaults to RECU; the added
		// columns below complete an older table.
		entityManager.createNativeQuery("""
					CREATE TABLE IF NOT EXISTS product_suggestion (
					    id VARCHAR(36) PRIMARY KEY,
					    public_code VARCHAR(16) NOT NULL,
					    body TEXT,
					    status VARCHAR(16) NOT NULL DEFAULT 'RECU',
					    refusal_reason TEXT,
					    report TEXT,
					    validated_by_admin_id VARCHAR(36),
					    taken_by_admin_id VARCHAR(36),
					    closed_by_admin_id VARCHAR(36),
					    validated_at TIMESTAMPTZ,
					    taken_at TIMESTAMPTZ,
					    closed_at TIMESTAMPTZ,
					    created_at TIMESTAMPTZ,
					    updated_at TIMESTAMPTZ
					)
					""").executeUpdate();
		// Each column is re-added with IF NOT EXISTS so a table created with fewer columns gets
		// the rest; for a column that already exists, the definition given here is ignored.
		addSuggestionColumn("id", "VARCHAR(36)");
		addSuggestionColumn("public_code", "VARCHAR(16)");
		addSuggestionColumn("body", "TEXT");
		addSuggestionColumn("status", "VARCHAR(16) NOT NULL DEFAULT 'RECU'");
		addSuggestionColumn("refusal_reason", "TEXT");
		addSuggestionColumn("report", "TEXT");
		addSuggestionColumn("validated_by_admin_id", "VARCHAR(36)");
		addSuggestionColumn("taken_by_admin_id", "VARCHAR(36)");
		addSuggestionColumn("closed_by_admin_id", "VARCHAR(36)");
		addSuggestionColumn("validated_at", "TIMESTAMPTZ");
		addSuggestionColumn("taken_at", "TIMESTAMPTZ");
		addSuggestionColumn("closed_at", "TIMESTAMPTZ");
		addSuggestionColumn("created_at", "TIMESTAMPTZ");
		addSuggestionColumn("updated_at", "TIMESTAMPTZ");
		// Covers a status column that existed before without the RECU default.
		entityManager.createNativeQuery("ALTER TABLE product_suggestion ALTER COLUMN status SET DEFAULT 'RECU'\n")
			.executeUpdate();
		// Building this index fails if a public_code value repeats, and the whole step then rolls
		// back; several NULL codes do not conflict.
		entityManager.createNativeQuery("""
				CREATE UNIQUE INDEX IF NOT EXISTS uk_product_suggestion_public_code
				    ON product_suggestion (public_code)
				""").executeUpdate();
		// Runs before the media tables are created. If a row violates the check, ADD CONSTRAINT
		// fails and the whole schema step, media tables included, rolls back.
		ensureProductSuggestionWorkflowCheck();
		entityManager.createNativeQuery("""
					CREATE TABLE IF NOT EXISTS product_suggestion_media (
					    id VARCHAR(36) PRIMARY KEY,
					    suggestion_id VARCHAR(36) NOT NULL,
					    original_file_name VARCHAR(512),
					    stored_relative_path VARCHAR(1024),
					    content_type VARCHAR(128),
					    file_size_bytes BIGINT,
					    sort_index INT NOT NULL DEFAULT 0,
					    created_at TIMESTAMPTZ NOT NULL
					)
					""").executeUpdate();
		addSuggestionMediaColumn("id", "VARCHAR(36)");
		// On an existing table that already has rows, adding suggestion_id as NOT NULL without a
		// default fails and fails the step; on an empty table it succeeds.
		addSuggestionMediaColumn("suggestion_id", "VARCHAR(36) NOT NULL");
		addSuggestionMediaColumn("original_file_name", "VARCHAR(512)");
		addSuggestionMediaColumn("stored_relative_path", "VARCHAR(1024)");
		addSuggestionMediaColumn("content_type", "VARCHAR(128)");
		addSuggestionMediaColumn("file_size_bytes", "BIGINT");
		addSuggestionMediaColumn("sort_index", "INT NOT NULL DEFAULT 0");
		addSuggestionMediaColumn("created_at", "TIMESTAMPTZ NOT NULL DEFAULT now()");
		entityManager.createNativeQuery("ALTER TABLE product_suggestion_media ALTER COLUMN sort_index SET DEFAULT 0\n")
			.executeUpdate();
		entityManager.createNativeQuery("""
				CREATE INDEX IF NOT EXISTS idx_product_suggestion_media_suggestion
				    ON product_suggestion_media (suggestion_id)
				""").executeUpdate();
		// Content bytes sit in a separate table keyed by media_id, so each media has at most one
		// content row.
		entityManager.createNativeQuery("""
					CREATE TABLE IF NOT EXISTS product_suggestion_media_content (
					    media_id VARCHAR(36) PRIMARY KEY,
					    content BYTEA NOT NULL
					)
					""").executeUpdate();
		log.info("UniqueIndexMigration: schéma suggestions produit OK");
	}

	/**
	 * Column name and definition are concatenated unquoted; the callers here pass fixed literals
	 * only.
	 */
	private void addSuggestionColumn(String column, String definition) {
		entityManager
			.createNativeQuery(
					"ALTER TABLE product_suggestion ADD COLUMN IF NOT EXISTS " + column + " " + definition)
			.executeUpdate();
	}

	/**
	 * Same as addSuggestionColumn, for product_suggestion_media.
	 */
	private void addSuggestionMediaColumn(String column, String definition) {
		entityManager
			.createNativeQuery(
					"ALTER TABLE product_suggestion_media ADD COLUMN IF NOT EXISTS " + column + " " + definition)
			.executeUpdate();
	}

	/** Recrée la contrainte de workflow si elle manque ou ne couvre pas tous les statuts. */
	private void ensureProductSuggestionWorkflowCheck() {
		// constraintDefinition returns the pg_get_constraintdef text, or null when the constraint
		// is absent. The check requires a non-blank refusal_reason for REFUSEE, a non-blank report
		// for TRAITEE, and both taken_by_admin_id and taken_at for EN_COURS; other statuses are
		// not constrained.
		String name = "product_suggestion_workflow_chk";
		String definition = constraintDefinition("product_suggestion", name);
		if (definition != null && productSuggestionWorkflowCheckCovers(definition)) {
			return;
		}
		// Dropped only when present; the name is concatenated, so it goes through quoteIdent.
		if (definition != null) {
			entityManager
				.createNativeQuery("ALTER TABLE product_suggestion DROP CONSTRAINT " + quoteIdent(name))
				.executeUpdate();
		}
		entityManager.createNativeQuery("""
			ALTER TABLE product_suggestion
			ADD CONSTRAINT product_suggestion_workflow_chk
			CHECK (
			    (status <> 'REFUSEE' OR (refusal_reason IS NOT NULL AND btrim(refusal_reason) <> ''))
			    AND (status <> 'TRAITEE' OR (report IS NOT NULL AND btrim(report) <> ''))
			    AND (status <> 'EN_COURS' OR (taken_by_admin_id IS NOT NULL AND taken_at IS NOT NULL))
			)
			""").executeUpdate();
	}

	/**
	 * A textual test on the stored definition: each token must appear somewhere in it, and neither
	 * its position nor the surrounding logic is compared.
	 */
	private static boolean productSuggestionWorkflowCheckCovers(String definition) {
		return definition.contains("'REFUSEE'") && definition.contains("refusal_reason")
				&& definition.contains("btrim") && definition.contains("'TRAITEE'")
				&& definition.contains("report") && definition.contains("'EN_COURS'")
				&& definition.contains("taken_by_admin_id") && definition.contains("taken_at");
	}

    /**
     * Adds the sync columns, indexes and triggers on storefront_order with the same pattern as the
     * settings sync: add columns, drop triggers, then number versions and recreate triggers only
     * when their functions exist.
     */
    private void ensureStorefrontOrderSyncColumns() {
        entityManager.createNativeQuery("""
                ALTER TABLE storefront_order ADD COLUMN IF NOT EXISTS table_id VARCHAR(255)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE storefront_order
                    ADD COLUMN IF NOT EXISTS suite_data_version BIGINT NOT NULL DEFAULT 0
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE storefront_order
                    ADD COLUMN IF NOT EXISTS local_change BOOLEAN NOT NULL DEFAULT false
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE storefront_order
                    ADD COLUMN IF NOT EXISTS modified_by_device_id TEXT
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE INDEX IF NOT EXISTS idx_storefront_order_version
                    ON storefront_order (suite_data_version)
                """).executeUpdate();
        // Partial index that holds only rows flagged local_change = true.
        entityManager.createNativeQuery("""
                CREATE INDEX IF NOT EXISTS idx_storefront_order_local_change
                    ON storefront_order (local_change) WHERE local_change = true
                """).executeUpdate();
        entityManager.createNativeQuery("""
                DROP TRIGGER IF EXISTS trg_update_suite_data_version_storefront_order
                    ON storefront_order
                """).executeUpdate();
        entityManager.createNativeQuery("""
                DROP TRIGGER IF EXISTS trg_storefront_order_set_local_change
                    ON storefront_order
                """).executeUpdate();
        // Versions are assigned only to rows whose structure_id has the 8-4-4-4-12 hex UUID
        // layout, because the function receives structure_id::uuid and the cast fails on other
        // text. Rows with a non-zero version keep it.
        entityManager.createNativeQuery("""
                DO $$
                BEGIN
                    IF EXISTS (
                        SELECT 1 FROM pg_proc WHERE proname = 'get_next_suite_data_version'
                    ) THEN
                        UPDATE storefront_order
                        SET suite_data_version = get_next_suite_data_version(structure_id::uuid)
                        WHERE (suite_data_version IS NULL OR suite_data_version = 0)
                          AND structure_id ~* '^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$';
                    END IF;
                    IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
                        EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_storefront_order
                            BEFORE INSERT OR UPDATE ON storefront_order
                            FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                    END IF;
                    IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change') THEN
                        EXECUTE 'CREATE TRIGGER trg_storefront_order_set_local_change
                            BEFORE INSERT OR UPDATE ON storefront_order
                            FOR EACH ROW EXECUTE FUNCTION set_local_change()';
                    END IF;
                END $$
                """).executeUpdate();
        log.info("storefront_order: colonnes de synchro OK");
    }

    /**
     * Two phases. The column is added in its own runStep transaction, then filled by the drain in
     * separate short transactions, so the ALTER's table lock is released before any row is
     * rewritten. If the first phase fails, the column is absent and the drain returns 0.
     */
    private void migrateUpdateAt(String tableName, String sourceColumn) {
        runStep("colonne update_at " + tableName,
                () -> addUpdateAtColumn(tableName));
        int filled = drainNullUpdateAt(tableName, sourceColumn);
        if (filled > 0) {
            log.info("UniqueIndexMigration: {}.update_at renseigné sur {} ligne(s)", tableName, filled);
        }
    }

    /** Crée la colonne {@code update_at} (nullable) si elle est absente. */
    private void addUpdateAtColumn(String tableName) {
        // Added without a default or NOT NULL, so existing rows are not rewritten when the column
        // appears; they stay NULL until the drain fills them.
        if (!tableExists(tableName) || columnExists(tableName, "update_at")) {
            return;
        }
        entityManager.createNativeQuery("ALTER TABLE " + quoteIdent(tableName) + " ADD COLUMN update_at TIMESTAMPTZ")
                .executeUpdate();
    }

    /**
     * Remplit {@code update_at} par petits lots ({@code FOR UPDATE SKIP LOCKED} + limite), dans des
     * transactions courtes, avec la colonne source si elle existe, sinon {@code now()}. Un dépassement
     * du délai de verrou est réessayé quelques fois avant abandon.
     */
    private int drainNullUpdateAt(String tableName, String sourceColumn) {
        // A one-element array because the lambda cannot assign a local variable. This transaction
        // only reads the catalog.
        final String[] valueExprHolder = new String[1];
        Boolean ready = extensionTransactionTemplate.execute(status -> {
            if (!tableExists(tableName) || !columnExists(tableName, "update_at")) {
                return Boolean.FALSE;
            }
            // Uses the source column, with now() for rows where it is NULL; when the source column
            // does not exist, every row gets now(). quoteIdent keeps the concatenated name a
            // single identifier.
            valueExprHolder[0] = columnExists(tableName, sourceColumn)
                    ? "COALESCE(t." + quoteIdent(sourceColumn) + ", now())"
                    : "now()";
            return Boolean.TRUE;
        });
        if (!Boolean.TRUE.equals(ready)) {
            return 0;
        }
        String valueExpr = valueExprHolder[0];
        String table = quoteIdent(tableName);
        // Each statement locks up to 400 still-null rows by ctid and skips rows locked by other
        // sessions. Example: 1000 null rows and no contention give batches of 400, 400, 200, then
        // 0, which ends the loop with filled = 1000. Rows skipped as locked are not retried once a
        // batch comes back empty; they stay NULL until a later start.
        String sql = "WITH todo AS ( SELECT ctid FROM " + table
                + " WHERE update_at IS NULL FOR UPDATE SKIP LOCKED LIMIT 400)"
                + " UPDATE " + table + " t SET update_at = " + valueExpr
                + " FROM todo WHERE t.ctid = todo.ctid";
        int filled = 0;
        int stalled = 0;
        // stalled counts consecutive lock timeouts and resets after each non-empty batch, so three
        // retries in a row are allowed. The fourth timeout is logged as an error and the loop ends
        // with the rows filled so far.
        while (stalled < 4) {
            try {
                Integer updated = extensionTransactionTemplate.execute(status -> {
                    // 15 s lock timeout, local to this one batch transaction.
                    entityManager.createNativeQuery(
                            "SELECT set_config('lock_timeout', '15s', true)"
                    ).getSingleResult();
                    return entityManager.createNativeQuery(sql).executeUpdate();
                });
                // A null result from execute counts as an empty batch.
                int batch = updated == null ? 0 : updated;
                filled += batch;
                if (batch <= 0) {
                    break;
                }
                stalled = 0;
            } catch (RuntimeException e) {
                if (isLockTimeout(e) && stalled < 3) {
                    stalled++;
                    log.warn("UniqueIndexMigration: {}.update_at verrou occupé, nouvel essai {}/4",
                            tableName, stalled);
                    // Waits 2, 4, then 6 s before the next try.
                    sleepQuietly(2000L * stalled);
                    continue;
                }
                log.error("UniqueIndexMigration: remplissage {}.update_at échoué: {}", tableName, e.getMessage(), e);
                break;
            }
        }
        return filled;
    }

    /**
     * All listed tables are handled in one step transaction: an error on any one of them rolls
     * back the changes already made to the others in this step.
     */
    private void backfillMissingSuiteDataVersions() {
        List<String> tables = List.of(
                "storefront_order",
                "storefront_reservation",
                "tenant_storefront_settings",
                "suite_pay_caisse_pending",
                "resto_bon_print_config",
                "resto_kitchen_client_request",
                "panier_kitchen_print_ligne",
                "panier_kitchen_client_request",
                "shots",
                "cocktail_shots",
                "attribut",
                "client_status_history",
                "client_follow_up_recommendation",
                "impaye_historique",
                "client_follow_up_event",
                "client_lost_event",
                "payment_fournisseur_reglement",
                "code_promo_usage",
                "crm_client_form",
                "crm_client_form_response",
                "facture_backdate_audit",
                "prospect_qualification",
                "compta_ecriture_tampon"
        );
        for (String table : tables) {
            backfillTableSuiteDataVersion(table);
        }
    }

    /**
     * One DO block per table, with the name substituted into the SQL text by String.formatted. The
     * block adds a nullable suite_data_version and drops the version trigger. When
     * get_next_suite_data_version exists and the table has structure_id, it numbers rows whose
     * version is null or 0 and whose structure_id looks like a UUID, then recreates the trigger if
     * its function exists. A missing table returns early without error. The doubled single quotes
     * keep the regex literal inside the EXECUTE string.
     */
    private void backfillTableSuiteDataVersion(String tableName) {
        String trigger = "trg_update_suite_data_version_" + tableName;
        entityManager.createNativeQuery("""
                DO $$
                BEGIN
                    IF NOT EXISTS (
                        SELECT 1 FROM information_schema.tables
                        WHERE table_schema = 'public' AND table_name = '%s'
                    ) THEN
                        RETURN;
                    END IF;
                    ALTER TABLE %s ADD COLUMN IF NOT EXISTS suite_data_version BIGINT;
                    EXECUTE 'DROP TRIGGER IF EXISTS %s ON %s';
                    IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'get_next_suite_data_version')
                       AND EXISTS (
                            SELECT 1 FROM information_schema.columns
                            WHERE table_schema = 'public' AND table_name = '%s'
                              AND column_name = 'structure_id'
                       ) THEN
                        EXECUTE 'UPDATE %s
                            SET suite_data_version = get_next_suite_data_version(structure_id::uuid)
                            WHERE (suite_data_version IS NULL OR suite_data_version = 0)
                              AND structure_id ~* ''^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$''';
                    END IF;
                    IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
                        EXECUTE 'CREATE TRIGGER %s
                            BEFORE INSERT OR UPDATE ON %s
                            FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                    END IF;
                END $$
                """.formatted(tableName, quoteIdent(tableName), trigger, tableName, tableName, tableName, trigger, tableName))
                .executeUpdate();
    }

    /** Quote d'identifiant PostgreSQL (n'accepte pas les paramètres {@code ?} de JPA). */
    private static String quoteIdent(String name) {
        // Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
        // Quoted names are case-sensitive in PostgreSQL, so callers must pass the exact lowercase
        // names, for example client and not Client.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Created only when absent, with one row per challenge id.
     */
    private void ensureSuitePay2faChallengeTable() {
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS suite_pay_2fa_challenge (
                id VARCHAR(255) PRIMARY KEY,
                otp_code VARCHAR(16),
                otp_expires_at TIMESTAMPTZ,
                totp_pending VARCHAR(128),
                totp_pending_expires_at TIMESTAMPTZ
            )
            """).executeUpdate();
        log.info("UniqueIndexMigration: table suite_pay_2fa_challenge OK");
    }

    /**
     * Uses addColumnIfAbsent, which skips a missing table instead of failing, unlike the raw ALTER
     * statements in most other steps.
     */
    private void ensureClientWhatsAppProfileColumns() {
        addColumnIfAbsent("client", "profile_image", "TEXT");
        addColumnIfAbsent("client", "whatsapp_profile_name", "VARCHAR(255)");
        addColumnIfAbsent("client", "whatsapp_opt_out", "BOOLEAN NOT NULL DEFAULT FALSE");
        addColumnIfAbsent("crm_whatsapp_message", "wa_profile_name", "VARCHAR(255)");
        log.info("UniqueIndexMigration: colonnes client.profile_image / whatsapp_profile_name / whatsapp_opt_out OK");
    }

    /**
     * Same tolerant helper: existing storefront orders read FALSE for cashier_alert_sent.
     */
    private void ensureStorefrontCashierAlertColumns() {
        addColumnIfAbsent("structure", "numero_caissiere_whatsapp", "VARCHAR(40)");
        addColumnIfAbsent("structure", "storefront_commande_template_id", "VARCHAR(36)");
        addColumnIfAbsent("storefront_order", "cashier_alert_sent", "BOOLEAN NOT NULL DEFAULT FALSE");
        log.info("UniqueIndexMigration: colonnes alerte caissière vitrine OK");
    }

    /**
     * Nullable, so existing rows read NULL; a missing table is skipped.
     */
    private void ensureDeletedByColumns() {
        addColumnIfAbsent("facture", "deleted_by", "VARCHAR(64)");
        addColumnIfAbsent("equipement", "deleted_by", "VARCHAR(64)");
        addColumnIfAbsent("devis_client", "deleted_by", "VARCHAR(64)");
        log.info("UniqueIndexMigration: colonnes deleted_by OK");
    }

    /**
     * Existing factures read FALSE once the column is added.
     */
    private void ensureFactureFromRestoColumn() {
        addColumnIfAbsent("facture", "from_resto", "BOOLEAN NOT NULL DEFAULT FALSE");
        log.info("UniqueIndexMigration: facture.from_resto OK");
    }

    /**
     * Checks the catalog for the table and the column first, so a missing table or an existing
     * column makes this a no-op. Both names are quoted; sqlType is appended as given.
     */
    private void addColumnIfAbsent(String table, String column, String sqlType) {
        if (!tableExists(table) || columnExists(table, column)) {
            return;
        }
        entityManager.createNativeQuery(
                "ALTER TABLE " + quoteIdent(table) + " ADD COLUMN " + quoteIdent(column) + " " + sqlType
        ).executeUpdate();
    }

    /**
     * Fails the step if access_role does not exist; runStep logs the error.
     */
    private void ensureAccessRoleGuideConfigColumn() {
        entityManager.createNativeQuery(
                "ALTER TABLE access_role ADD COLUMN IF NOT EXISTS guide_config TEXT")
            .executeUpdate();
    }

    /** Table {@code company} + colonnes {@code client.genre / client_status} + peer WhatsApp. */
    private void ensureCrmCompanyAndPeerColumns() {
        // Uses plain ALTER TABLE, so client, fourniseur and crm_whatsapp_message must exist. A
        // missing one fails the statement and rolls back the whole step, including the tables
        // created before it.
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS company (
                        id VARCHAR(36) PRIMARY KEY,
                        api_objet_id VARCHAR(255),
                        structure_id VARCHAR(36),
                        nom VARCHAR(255),
                        adresse TEXT,
                        ville VARCHAR(255),
                        pays VARCHAR(255),
                        telephone VARCHAR(64),
                        email VARCHAR(255),
                        nui VARCHAR(64),
                        nc VARCHAR(64),
                        siret VARCHAR(64),
                        suite_data_version INTEGER DEFAULT 0,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS genre VARCHAR(32)")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS client_status VARCHAR(32) DEFAULT 'CLIENT'")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS company_id VARCHAR(36)")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE fourniseur ADD COLUMN IF NOT EXISTS company_id VARCHAR(36)")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE crm_whatsapp_message ADD COLUMN IF NOT EXISTS peer_type VARCHAR(32)")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE crm_whatsapp_message ADD COLUMN IF NOT EXISTS peer_id VARCHAR(64)")
                .executeUpdate();
        // Fills the peer columns of existing messages: a null or empty peer_type becomes CLIENT,
        // and a null or empty peer_id takes client_id, while non-empty values are kept. Example:
        // (peer_type null, peer_id "", client_id c1) becomes (CLIENT, c1).
        entityManager.createNativeQuery("""
                UPDATE crm_whatsapp_message
                   SET peer_type = COALESCE(NULLIF(peer_type, ''), 'CLIENT'),
                       peer_id = COALESCE(NULLIF(peer_id, ''), client_id)
                 WHERE peer_id IS NULL OR peer_type IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS structure_whatsapp_account (
                    id VARCHAR(36) PRIMARY KEY,
                    structure_id VARCHAR(36) NOT NULL,
                    phone_account_id VARCHAR(64) NOT NULL,
                    account_id VARCHAR(64),
                    auth_token TEXT NOT NULL,
                    display_phone VARCHAR(64),
                    enabled BOOLEAN NOT NULL DEFAULT TRUE,
                    verified_at TIMESTAMPTZ,
                    suite_data_version INTEGER DEFAULT 0,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    delete_at TIMESTAMPTZ
                )
                """).executeUpdate();
        // At most one active account per structure and one per phone_account_id; soft-deleted rows
        // fall outside both indexes.
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uk_structure_wa_structure
                    ON structure_whatsapp_account (structure_id)
                    WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uk_structure_wa_phone_account
                    ON structure_whatsapp_account (phone_account_id)
                    WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE structure_whatsapp_account
                    ADD COLUMN IF NOT EXISTS registration_pin VARCHAR(6)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE structure_whatsapp_account
                    ADD COLUMN IF NOT EXISTS registered_at TIMESTAMPTZ
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS whatsapp_embedded_signup_session (
                    state VARCHAR(768) PRIMARY KEY,
                    structure_id VARCHAR(36) NOT NULL,
                    status VARCHAR(16) NOT NULL,
                    error VARCHAR(512),
                    api_base_url VARCHAR(512),
                    business_name VARCHAR(255),
                    country_code VARCHAR(8),
                    account_json TEXT,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    expires_at TIMESTAMPTZ NOT NULL
                )
                """).executeUpdate();
        try {
            entityManager.createNativeQuery("""
                    ALTER TABLE whatsapp_embedded_signup_session
                        ALTER COLUMN state TYPE VARCHAR(768)
                    """).executeUpdate();
        } catch (Exception ignored) {
        }
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS crm_whatsapp_meta_template (
                    id VARCHAR(36) PRIMARY KEY,
                    structure_id VARCHAR(36) NOT NULL,
                    meta_template_id VARCHAR(64),
                    name VARCHAR(512) NOT NULL,
                    language VARCHAR(16) NOT NULL,
                    category VARCHAR(32) NOT NULL,
                    status VARCHAR(32) NOT NULL,
                    rejected_reason TEXT,
                    parameter_format VARCHAR(32),
                    components_json TEXT,
                    quality_score VARCHAR(32),
                    body_preview TEXT,
                    header_format VARCHAR(32),
                    footer TEXT,
                    created_by VARCHAR(36),
                    suite_data_version INTEGER DEFAULT 0,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    delete_at TIMESTAMPTZ
                )
                """).executeUpdate();
        // Active templates are unique by structure, name and language; soft-deleted ones are
        // outside the index.
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uk_crm_wa_meta_template_name_lang
                    ON crm_whatsapp_meta_template (structure_id, name, language)
                    WHERE delete_at IS NULL
                """).executeUpdate();
        log.info("UniqueIndexMigration: company + client.genre/status + peer columns + structure_whatsapp_account OK");
    }

    /**
     * Creates the qualification table and the client reference column; the column is plain text
     * with no foreign key to the table.
     */
    private void ensureProspectQualificationSchema() {
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS prospect_qualification (
                    id VARCHAR(36) PRIMARY KEY,
                    structure_id VARCHAR(36),
                    titre VARCHAR(255),
                    color VARCHAR(32),
                    description TEXT,
                    priority INTEGER NOT NULL DEFAULT 0,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    delete_at TIMESTAMPTZ
                )
                """).executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS prospect_qualification_id VARCHAR(36)")
                .executeUpdate();
        log.info("UniqueIndexMigration: prospect_qualification + client.prospect_qualification_id OK");
    }

    /**
     * Adds the follow-up, lost and satisfaction columns on client and creates
     * client_status_history, all with plain ALTER or CREATE IF NOT EXISTS. New booleans default to
     * FALSE and the rest are nullable. The partial index supports filtering active clients by
     * structure and last_follow_up_at.
     */
    private void ensureClientCrmColumns() {
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS last_follow_up_at TIMESTAMPTZ")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS last_follow_up_type VARCHAR(32)")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS is_lost BOOLEAN NOT NULL DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS lost_at TIMESTAMPTZ")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS lost_reason TEXT")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS satisfaction_level INTEGER")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS client_pain_point TEXT")
                .executeUpdate();
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS client_status_history (
                    id VARCHAR(36) PRIMARY KEY,
                    structure_id VARCHAR(36) NOT NULL,
                    client_id VARCHAR(36) NOT NULL,
                    from_status VARCHAR(32),
                    to_status VARCHAR(32) NOT NULL,
                    change_trigger VARCHAR(32) NOT NULL,
                    facture_id VARCHAR(36),
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
                )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE INDEX IF NOT EXISTS idx_client_status_history_structure
                    ON client_status_history (structure_id, create_at)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE INDEX IF NOT EXISTS idx_client_crm_follow_up
                    ON client (structure_id, last_follow_up_at)
                    WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS ai_summary TEXT")
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE client ADD COLUMN IF NOT EXISTS ai_last_analyzed_at TIMESTAMPTZ")
                .executeUpdate();
        log.info("UniqueIndexMigration: client CRM columns + client_status_history OK");
    }

/**
 * Creates the history tables only when absent; an existing table is not altered. Each table has a
 * (structure_id, create_at) index for date-range filters per structure, and the facture and
 * payment indexes serve reads of one parent's history in time order.
 */
private void ensureDashboardComparisonHistoryTables() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS impaye_historique (
                        id VARCHAR(36) PRIMARY KEY,
                        structure_id VARCHAR(36) NOT NULL,
                        facture_id VARCHAR(36) NOT NULL,
                        event_type VARCHAR(32) NOT NULL,
                        solde_avant DOUBLE PRECISION NOT NULL DEFAULT 0,
                        solde_apres DOUBLE PRECISION NOT NULL DEFAULT 0,
                        delta DOUBLE PRECISION NOT NULL DEFAULT 0,
                        montant_event DOUBLE PRECISION,
                        transaction_id VARCHAR(36),
                        suite_data_version BIGINT,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_impaye_hist_structure_at
                        ON impaye_historique (structure_id, create_at)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_impaye_hist_facture_at
                        ON impaye_historique (facture_id, create_at)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS client_follow_up_event (
                        id VARCHAR(36) PRIMARY KEY,
                        structure_id VARCHAR(36) NOT NULL,
                        client_id VARCHAR(36) NOT NULL,
                        follow_up_type VARCHAR(32),
                        suite_data_version BIGINT,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_client_follow_up_event_structure_at
                        ON client_follow_up_event (structure_id, create_at)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS client_lost_event (
                        id VARCHAR(36) PRIMARY KEY,
                        structure_id VARCHAR(36) NOT NULL,
                        client_id VARCHAR(36) NOT NULL,
                        lost BOOLEAN NOT NULL DEFAULT TRUE,
                        suite_data_version BIGINT,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_client_lost_event_structure_at
                        ON client_lost_event (structure_id, create_at)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS payment_fournisseur_reglement (
                        id VARCHAR(36) PRIMARY KEY,
                        structure_id VARCHAR(36) NOT NULL,
                        payment_fournisseur_id VARCHAR(36) NOT NULL,
                        montant DOUBLE PRECISION NOT NULL DEFAULT 0,
                        reste_apres DOUBLE PRECISION,
                        event_type VARCHAR(32),
                        suite_data_version BIGINT,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_pf_reglement_structure_at
                        ON payment_fournisseur_reglement (structure_id, create_at)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_pf_reglement_payment
                        ON payment_fournisseur_reglement (payment_fournisseur_id, create_at)
                """).executeUpdate();

        log.info("UniqueIndexMigration: historiques dashboard comparaison OK");
    }

/**
 * The foreign key ties each row to an existing client. The unique index allows one row per
 * (client_id, structure_id), and the partial index holds only rows with should_follow_up = TRUE.
 */
private void ensureClientFollowUpRecommendationTable() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS client_follow_up_recommendation (
                        id VARCHAR(36) PRIMARY KEY,
                        client_id VARCHAR(36) NOT NULL REFERENCES client(id),
                        structure_id VARCHAR(36) NOT NULL,
                        should_follow_up BOOLEAN NOT NULL DEFAULT FALSE,
                        priority VARCHAR(10),
                        reason TEXT,
                        suggested_message TEXT,
                        last_inbound_at TIMESTAMPTZ,
                        last_outbound_at TIMESTAMPTZ,
                        requires_template BOOLEAN NOT NULL DEFAULT FALSE,
                        analyzed_at TIMESTAMPTZ,
                        source_message_count INTEGER
                    )
                    """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_follow_up_rec_structure_active
                        ON client_follow_up_recommendation (structure_id)
                        WHERE should_follow_up = TRUE
                    """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS idx_follow_up_rec_client_structure
                        ON client_follow_up_recommendation (client_id, structure_id)
                    """).executeUpdate();

        log.info("UniqueIndexMigration: client_follow_up_recommendation OK");
    }

/**
 * Copies numero into empty nom values, then drops numero. The column check uses current_schema(),
 * not 'public' as the helpers do. On a later start numero is gone, so the copy and the drop are
 * skipped; both run in the step transaction, so a failed copy keeps numero.
 */
private void ensureRestoTableNomColumn() {
        entityManager.createNativeQuery("ALTER TABLE resto_table ADD COLUMN IF NOT EXISTS nom VARCHAR(255)")
                .executeUpdate();
        Number numeroCol = (Number) entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM information_schema.columns
                    WHERE table_schema = current_schema()
                      AND table_name = 'resto_table'
                      AND column_name = 'numero'
                    """).getSingleResult();
        if (numeroCol.intValue() > 0) {
            entityManager.createNativeQuery("""
                        UPDATE resto_table SET nom = numero
                        WHERE nom IS NULL OR TRIM(nom) = ''
                        """).executeUpdate();
            entityManager.createNativeQuery("ALTER TABLE resto_table DROP COLUMN IF EXISTS numero")
                    .executeUpdate();
        }
        log.info("UniqueIndexMigration: resto_table.nom OK");
    }

    /** Colonnes ajoutées sur {@code equipement} (nouveautés plat). */
private void ensureEquipementPlatAccompagnementColumns() {
        // Returns before any statement when equipement is absent.
        if (!tableExists("equipement"))
            return;
        // Each flag follows the same four statements: add with a default, set remaining NULLs to
        // FALSE, set the default, then SET NOT NULL. When the column existed before without a
        // default, ADD COLUMN IF NOT EXISTS does nothing, so the UPDATE and SET DEFAULT do the
        // work, and SET NOT NULL succeeds once no NULL is left.
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS plat_accompagnements_actif BOOLEAN DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE equipement SET plat_accompagnements_actif = FALSE WHERE plat_accompagnements_actif IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_accompagnements_actif SET DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_accompagnements_actif SET NOT NULL")
                .executeUpdate();
        // min and max stay nullable and have no default.
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS plat_accompagnement_min INTEGER")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS plat_accompagnement_max INTEGER")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS plat_supplements_actif BOOLEAN DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE equipement SET plat_supplements_actif = FALSE WHERE plat_supplements_actif IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_supplements_actif SET DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_supplements_actif SET NOT NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS plat_preferences_actif BOOLEAN DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE equipement SET plat_preferences_actif = FALSE WHERE plat_preferences_actif IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_preferences_actif SET DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_preferences_actif SET NOT NULL")
                .executeUpdate();
        log.info(
                "UniqueIndexMigration: equipement.plat_accompagnements_actif / supplements / preferences OK");
    }

    /**
     * Bons de commande, lignes de bon, parts de facture et colonnes associées du POS resto.
     */
private void ensureRestoPosSchema() {
        // The three POS tables are created only when absent. resto_commande and
        // resto_ligne_commande must already exist, because their ALTER statements below have no
        // table check and a missing table rolls back the whole step.
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS resto_bon_commande (
                        id VARCHAR(36) PRIMARY KEY,
                        commande_id VARCHAR(36) NOT NULL,
                        type VARCHAR(32) NOT NULL,
                        auteur_user_account_id VARCHAR(36),
                        imprime BOOLEAN NOT NULL DEFAULT FALSE,
                        envoye_kds BOOLEAN NOT NULL DEFAULT FALSE,
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        actif BOOLEAN NOT NULL DEFAULT TRUE,
                        suite_data_version INTEGER,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS resto_bon_ligne (
                        id VARCHAR(36) PRIMARY KEY,
                        bon_id VARCHAR(36) NOT NULL,
                        ligne_commande_id VARCHAR(36) NOT NULL,
                        plat_id VARCHAR(36),
                        libelle_plat VARCHAR(255),
                        quantite DOUBLE PRECISION NOT NULL DEFAULT 0,
                        options_choisies TEXT,
                        note TEXT,
                        allergies_json TEXT,
                        type VARCHAR(32) NOT NULL DEFAULT 'NORMAL',
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        actif BOOLEAN NOT NULL DEFAULT TRUE,
                        suite_data_version INTEGER,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS resto_facture_part (
                        id VARCHAR(36) PRIMARY KEY,
                        commande_id VARCHAR(36) NOT NULL,
                        label VARCHAR(255),
                        lignes_allouees_json TEXT,
                        facture_id VARCHAR(36),
                        montant DOUBLE PRECISION NOT NULL DEFAULT 0,
                        statut_paiement VARCHAR(32) NOT NULL DEFAULT 'NON_PAYE',
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        actif BOOLEAN NOT NULL DEFAULT TRUE,
                        suite_data_version INTEGER,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();

        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS serveur_id VARCHAR(36)")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS vendeur_id VARCHAR(36)")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS current_session_id VARCHAR(36)")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS kitchen_revision INTEGER NOT NULL DEFAULT 0")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_bon_commande ADD COLUMN IF NOT EXISTS print_config_id VARCHAR(36)")
                .executeUpdate();
        // Copies user_account_id into serveur_id on active orders that have none; orders with an
        // empty user_account_id keep an empty serveur_id.
        entityManager.createNativeQuery("""
                UPDATE resto_commande
                   SET serveur_id = user_account_id
                 WHERE delete_at IS NULL
                   AND (serveur_id IS NULL OR TRIM(serveur_id) = '')
                   AND user_account_id IS NOT NULL
                   AND TRIM(user_account_id) <> ''
                """).executeUpdate();
        // montant_paye follows the add, fill with 0, set default, then NOT NULL sequence.
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS montant_paye DOUBLE PRECISION")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET montant_paye = 0 WHERE montant_paye IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ALTER COLUMN montant_paye SET DEFAULT 0")
                .executeUpdate();
        try {
            entityManager.createNativeQuery(
                    "ALTER TABLE resto_commande ALTER COLUMN montant_paye SET NOT NULL")
                    .executeUpdate();
        } catch (Exception ignored) {
            // échec ignoré
        }
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS facture_status VARCHAR(32)")
                .executeUpdate();
        // Order matters: active orders with no facture_status first become EN_ATTENTE, then those
        // whose statut is ENCAISSEE and whose facture_status is null or EN_ATTENTE become PAYE.
        // Example: an ENCAISSEE order with a null facture_status goes to EN_ATTENTE, then to PAYE;
        // an order already holding another value keeps it.
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET facture_status = 'EN_ATTENTE' WHERE facture_status IS NULL AND delete_at IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET facture_status = 'PAYE' WHERE statut = 'ENCAISSEE' AND (facture_status IS NULL OR facture_status = 'EN_ATTENTE') AND delete_at IS NULL")
                .executeUpdate();
        // remise gets 0 for existing rows and as its default, but no NOT NULL.
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS remise DOUBLE PRECISION")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET remise = 0 WHERE remise IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ALTER COLUMN remise SET DEFAULT 0")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS montant_recu DOUBLE PRECISION")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS montant_remis DOUBLE PRECISION")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_ligne_commande ADD COLUMN IF NOT EXISTS hold BOOLEAN NOT NULL DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_ligne_commande ADD COLUMN IF NOT EXISTS quantite_envoyee DOUBLE PRECISION NOT NULL DEFAULT 0")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_ligne_commande ADD COLUMN IF NOT EXISTS allergies_json TEXT")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_ligne_commande ADD COLUMN IF NOT EXISTS instructions_json TEXT")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_ligne_commande ADD COLUMN IF NOT EXISTS stock_destocke BOOLEAN NOT NULL DEFAULT FALSE")
                .executeUpdate();
        // Only active lines in PRETE or SERVIE change to TRUE; all other lines keep the FALSE
        // default.
        entityManager.createNativeQuery("""
                UPDATE resto_ligne_commande
                   SET stock_destocke = TRUE
                 WHERE delete_at IS NULL
                   AND stock_destocke = FALSE
                   AND statut_ligne IN ('PRETE', 'SERVIE')
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_resto_bon_commande_commande
                        ON resto_bon_commande (commande_id, structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_resto_facture_part_commande
                        ON resto_facture_part (commande_id, structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        // Same add, fill, default, NOT NULL sequence as the plat flags.
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS accompagnement_est_supplement BOOLEAN DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "UPDATE equipement SET accompagnement_est_supplement = FALSE WHERE accompagnement_est_supplement IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN accompagnement_est_supplement SET DEFAULT FALSE")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN accompagnement_est_supplement SET NOT NULL")
                .executeUpdate();
        // Rewrites active SUPPLEMENT items as ACCOMPAGNEMENT with accompagnement_est_supplement
        // set, so the distinction moves from the type to the flag; soft-deleted rows keep
        // SUPPLEMENT.
        entityManager.createNativeQuery("""
                    UPDATE equipement
                    SET equipement_type = 'ACCOMPAGNEMENT',
                        accompagnement_est_supplement = TRUE
                    WHERE equipement_type = 'SUPPLEMENT'
                      AND delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS resto_bon_print_config (
                        id VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(255) NOT NULL,
                        category_ids_json TEXT NOT NULL DEFAULT '[]',
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        actif BOOLEAN NOT NULL DEFAULT TRUE,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_resto_bon_print_config_tenant
                        ON resto_bon_print_config (structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS resto_kitchen_client_request (
                        id VARCHAR(36) PRIMARY KEY,
                        commande_id VARCHAR(36) NOT NULL,
                        client_request_id VARCHAR(120) NOT NULL,
                        operation VARCHAR(32) NOT NULL,
                        print_config_id VARCHAR(36),
                        bon_id VARCHAR(36),
                        result_json TEXT,
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
                    )
                """).executeUpdate();
        // A client_request_id can be stored only once per (structure_id, api_objet_id); a second
        // insert with the same key fails.
        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_resto_kitchen_client_request
                        ON resto_kitchen_client_request (structure_id, api_objet_id, client_request_id)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_resto_kitchen_client_request_commande
                        ON resto_kitchen_client_request (commande_id, structure_id, api_objet_id)
                """).executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS boisson_volume_litres DOUBLE PRECISION")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS boisson_shots_json TEXT")
                .executeUpdate();
        // Null arrays become '[]', which the shots backfill filters out as empty.
        entityManager.createNativeQuery(
                "UPDATE equipement SET boisson_shots_json = '[]' WHERE boisson_shots_json IS NULL")
                .executeUpdate();
        log.info("UniqueIndexMigration: resto POS schema OK");
    }

    /**
     * Looks only for 'SANS_SUIVI' in the current definition; any definition that contains it
     * counts as current. Otherwise the check is dropped and rebuilt with the three values. If a
     * row holds another value, ADD CONSTRAINT fails and the step rolls back, keeping the old
     * check.
     */
    private void syncPlatQteModeCheckConstraint() {
        String table = "equipement";
        String column = "plat_qte_mode";
        String constraint = "equipement_plat_qte_mode_check";

        if (!tableExists(table) || !columnExists(table, column)) {
            log.debug("syncPlatQteModeCheckConstraint: table ou colonne absente, skip");
            return;
        }

        String definition = constraintDefinition(table, constraint);
        if (definition != null && definition.contains("'SANS_SUIVI'")) {
            log.debug("syncPlatQteModeCheckConstraint: contrainte déjà à jour");
            return;
        }

        entityManager.createNativeQuery("""
            ALTER TABLE equipement
            DROP CONSTRAINT IF EXISTS equipement_plat_qte_mode_check
            """).executeUpdate();
        entityManager.createNativeQuery("""
            ALTER TABLE equipement
            ADD CONSTRAINT equipement_plat_qte_mode_check
            CHECK (plat_qte_mode IN (
                'COMPOSITION',
                'DEFINI',
                'SANS_SUIVI'
            ))
            """).executeUpdate();
        log.info("syncPlatQteModeCheckConstraint: COMPOSITION, DEFINI, SANS_SUIVI OK");
    }

    /**
     * Creates the two tables and their partial indexes, then attaches the sync triggers, and only
     * then backfills shots from the boisson JSON, all in one step transaction.
     */
    private void ensureShotsAndCocktailShotsSchema() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS shots (
                        id VARCHAR(64) PRIMARY KEY,
                        boisson_id VARCHAR(64) NOT NULL,
                        structure_id VARCHAR(64),
                        api_objet_id VARCHAR(64),
                        libelle VARCHAR(255),
                        volume_litres DOUBLE PRECISION,
                        prix DOUBLE PRECISION,
                        suite_data_version BIGINT NOT NULL DEFAULT 0,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_shots_boisson_active
                        ON shots (boisson_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_shots_structure
                        ON shots (structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_shots_suite_data_version
                        ON shots (suite_data_version)
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS cocktail_shots (
                        id VARCHAR(64) PRIMARY KEY,
                        cocktail_id VARCHAR(64) NOT NULL,
                        shot_id VARCHAR(64) NOT NULL,
                        qte_selectionne DOUBLE PRECISION,
                        structure_id VARCHAR(64),
                        api_objet_id VARCHAR(64),
                        libelle VARCHAR(255),
                        volume_litres DOUBLE PRECISION,
                        prix DOUBLE PRECISION,
                        boisson_id VARCHAR(64),
                        suite_data_version BIGINT NOT NULL DEFAULT 0,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_cocktail_shots_cocktail_active
                        ON cocktail_shots (cocktail_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_cocktail_shots_structure
                        ON cocktail_shots (structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_cocktail_shots_suite_data_version
                        ON cocktail_shots (suite_data_version)
                """).executeUpdate();

        // Triggers are attached before the backfill so rows that the backfill inserts or updates
        // fire them, when their functions exist.
        ensureShotsSyncTriggers("shots");
        ensureShotsSyncTriggers("cocktail_shots");
        backfillShotsFromBoissonJson();
        log.info("UniqueIndexMigration: shots + cocktail_shots OK");
    }

    private void ensureShotsSyncTriggers(String tableName) {
        // Double quotes are stripped because the name is concatenated unquoted into the DDL and
        // the DO block.
        String safe = tableName.replace("\"", "");
        // local_change is added before the trigger creation below, which checks that this column
        // exists.
        entityManager.createNativeQuery(
                "ALTER TABLE " + safe + " ADD COLUMN IF NOT EXISTS local_change BOOLEAN NOT NULL DEFAULT false").executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE " + safe + " ADD COLUMN IF NOT EXISTS modified_by_device_id TEXT").executeUpdate();
        entityManager.createNativeQuery(
                "DROP TRIGGER IF EXISTS trg_update_suite_data_version_" + safe + " ON " + safe).executeUpdate();
        entityManager.createNativeQuery(
                "DROP TRIGGER IF EXISTS trg_" + safe + "_set_local_change ON " + safe).executeUpdate();
        entityManager.createNativeQuery("""
                    DO $$
                    BEGIN
                        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
                            EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_%s
                                BEFORE INSERT OR UPDATE ON %s
                                FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                        END IF;
                        IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change')
                           AND EXISTS (
                               SELECT 1 FROM information_schema.columns
                               WHERE table_schema = 'public'
                                 AND table_name = '%s'
                                 AND column_name = 'local_change'
                           ) THEN
                            EXECUTE 'CREATE TRIGGER trg_%s_set_local_change
                                BEFORE INSERT OR UPDATE ON %s
                                FOR EACH ROW EXECUTE FUNCTION set_local_change()';
                        END IF;
                    END $$
                """.formatted(safe, safe, safe, safe, safe)).executeUpdate();
    }

    /**
     * Turns the boisson_shots_json array of each active BOISSON into shots rows, then writes a
     * normalized array back. Elements without an id get a random UUID, and that id goes into the
     * rewritten JSON, so a later start finds the row and updates it instead of inserting a copy.
     */
    private void backfillShotsFromBoissonJson() {
        @SuppressWarnings("unchecked")
        List<Object[]> rows = entityManager.createNativeQuery("""
                SELECT id, structure_id, api_objet_id, boisson_shots_json
                FROM equipement
                WHERE delete_at IS NULL
                  AND equipement_type = 'BOISSON'
                  AND boisson_shots_json IS NOT NULL
                  AND btrim(boisson_shots_json) <> ''
                  AND btrim(boisson_shots_json) <> '[]'
                """).getResultList();

        int migrated = 0;
        int skipped = 0;
        for (Object[] row : rows) {
            String boissonId = row[0] != null ? row[0].toString() : null;
            String structureId = row[1] != null ? row[1].toString() : null;
            String apiObjetId = row[2] != null ? row[2].toString() : "";
            String json = row[3] != null ? row[3].toString() : null;
            // Rows without an id or JSON are skipped without being counted.
            if (boissonId == null || json == null) {
                continue;
            }
            try {
                // Malformed JSON throws here and is counted as skipped by the catch below.
                JsonNode arr = objectMapper.readTree(json);
                if (!arr.isArray()) {
                    log.warn("backfill shots: JSON non-tableau pour boisson {} — skip", boissonId);
                    skipped++;
                    continue;
                }
                ArrayNode mirror = objectMapper.createArrayNode();
                for (JsonNode shot : arr) {
                    String shotId = shot.path("id").asText("").trim();
                    if (shotId.isEmpty()) {
                        shotId = UUID.randomUUID().toString();
                    }
                    String libelle = shot.path("libelle").asText("").trim();
                    // volumeLitres takes precedence, then volume, else 0. Example: {"libelle":"
                    // Double ","volume":0.04,"prix":500} gives libelle "Double", volume 0.04, prix
                    // 500.0 and a new UUID id.
                    double volume = shot.path("volumeLitres").asDouble(shot.path("volume").asDouble(0));
                    double prix = shot.path("prix").asDouble(0);

                    // Existence is by id only: an existing shot, even a soft-deleted one or one
                    // linked to another boisson, is rewritten with this boisson's values and
                    // undeleted.
                    Number exists = (Number) entityManager.createNativeQuery(
                            "SELECT COUNT(*) FROM shots WHERE id = :id")
                            .setParameter("id", shotId)
                            .getSingleResult();
                    if (exists == null || exists.longValue() == 0) {
                        entityManager.createNativeQuery("""
                                INSERT INTO shots (
                                    id, boisson_id, structure_id, api_objet_id,
                                    libelle, volume_litres, prix,
                                    suite_data_version, create_at, update_at, delete_at
                                ) VALUES (
                                    :id, :boissonId, :structureId, :apiObjetId,
                                    :libelle, :volume, :prix,
                                    0, NOW(), NOW(), NULL
                                )
                                """)
                                .setParameter("id", shotId)
                                .setParameter("boissonId", boissonId)
                                .setParameter("structureId", structureId)
                                .setParameter("apiObjetId", apiObjetId)
                                .setParameter("libelle", libelle)
                                .setParameter("volume", volume)
                                .setParameter("prix", prix)
                                .executeUpdate();
                        migrated++;
                    } else {
                        entityManager.createNativeQuery("""
                                UPDATE shots SET
                                    boisson_id = :boissonId,
                                    structure_id = :structureId,
                                    api_objet_id = :apiObjetId,
                                    libelle = :libelle,
                                    volume_litres = :volume,
                                    prix = :prix,
                                    delete_at = NULL,
                                    update_at = NOW()
                                WHERE id = :id
                                """)
                                .setParameter("id", shotId)
                                .setParameter("boissonId", boissonId)
                                .setParameter("structureId", structureId)
                                .setParameter("apiObjetId", apiObjetId)
                                .setParameter("libelle", libelle)
                                .setParameter("volume", volume)
                                .setParameter("prix", prix)
                                .executeUpdate();
                    }

                    // The mirror entry keeps only id, libelle, volumeLitres and prix; other keys
                    // of the source element are dropped. Example result:
                    // [{"id":"…","libelle":"Double","volumeLitres":0.04,"prix":500.0}].
                    ObjectNode node = objectMapper.createObjectNode();
                    node.put("id", shotId);
                    node.put("libelle", libelle);
                    node.put("volumeLitres", volume);
                    node.put("prix", prix);
                    mirror.add(node);
                }

                // The array is rewritten even when every shot already existed, which also replaces
                // a "volume" key with "volumeLitres".
                entityManager.createNativeQuery("""
                        UPDATE equipement SET boisson_shots_json = :json WHERE id = :id
                        """)
                        .setParameter("json", mirror.toString())
                        .setParameter("id", boissonId)
                        .executeUpdate();
            } catch (Exception e) {
                log.warn("backfill shots: JSON invalide pour boisson {} — skip ({})", boissonId, e.getMessage());
                // Any failure for one boisson, from the JSON or from SQL, is logged and counted as
                // skipped, and the loop goes on to the next boisson.
                skipped++;
            }
        }
        // migrated counts inserts only; updated shots are not counted.
        log.info("backfill shots depuis boisson_shots_json: {} inséré(s), {} skip", migrated, skipped);
    }

    /**
     * Creates the print-line and client-request tables with their indexes, only when absent;
     * existing tables are not altered.
     */
    private void ensurePanierKitchenSchema() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS panier_kitchen_print_ligne (
                        id VARCHAR(36) PRIMARY KEY,
                        panier_id VARCHAR(36) NOT NULL,
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        pannier_line_id VARCHAR(36) NOT NULL,
                        equipement_id VARCHAR(36),
                        print_config_id VARCHAR(36) NOT NULL,
                        category_id VARCHAR(36),
                        article_name VARCHAR(255),
                        quantite_demandee DOUBLE PRECISION NOT NULL DEFAULT 0,
                        quantite_imprimee DOUBLE PRECISION NOT NULL DEFAULT 0,
                        quantite_servie DOUBLE PRECISION NOT NULL DEFAULT 0,
                        ligne_statut VARCHAR(32) NOT NULL DEFAULT 'AJOUTEE',
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                        delete_at TIMESTAMPTZ
                    )
                """).executeUpdate();
        // At most one active print line per (panier_id, pannier_line_id, print_config_id);
        // soft-deleted rows are outside the index.
        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_panier_kitchen_print_ligne_active
                        ON panier_kitchen_print_ligne (panier_id, pannier_line_id, print_config_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_panier_kitchen_print_ligne_panier
                        ON panier_kitchen_print_ligne (panier_id, structure_id, api_objet_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS panier_kitchen_client_request (
                        id VARCHAR(36) PRIMARY KEY,
                        panier_id VARCHAR(36) NOT NULL,
                        client_request_id VARCHAR(120) NOT NULL,
                        operation VARCHAR(32) NOT NULL,
                        print_config_id VARCHAR(36),
                        result_json TEXT,
                        structure_id VARCHAR(36) NOT NULL,
                        api_objet_id VARCHAR(36) NOT NULL,
                        create_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
                    )
                """).executeUpdate();
        // A client_request_id can be stored once per (structure_id, api_objet_id), like the resto
        // request table.
        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_panier_kitchen_client_request
                        ON panier_kitchen_client_request (structure_id, api_objet_id, client_request_id)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_panier_kitchen_client_request_panier
                        ON panier_kitchen_client_request (panier_id, structure_id, api_objet_id)
                """).executeUpdate();
        log.info("UniqueIndexMigration: panier kitchen schema OK");
    }

    /**
     * Defaults are written into existing rows as each column is added: 0 for the two amounts and 3
     * for number_of_users.
     */
    private void ensurePaymentHistoryAdminColumns() {
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS promo_code VARCHAR(255)
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS discount_amount DOUBLE PRECISION DEFAULT 0
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS restourne_amount DOUBLE PRECISION DEFAULT 0
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    ALTER TABLE payment_history
                        ADD COLUMN IF NOT EXISTS number_of_users INTEGER DEFAULT 3
                """).executeUpdate();
        log.debug("ensurePaymentHistoryAdminColumns: colonnes promo/remises/users OK");
    }

    /**
     * Soft-deletes all but the newest active row of each (role_id, structure_id, user_account_id)
     * group, then builds a plain unique index in the step transaction, which blocks writes to the
     * table while it builds. Example: one role granted twice to one user in one structure at t1 <
     * t2 leaves the t2 row active. Both statements share the transaction, so a failed build also
     * rolls back the soft-deletes.
     */
    private void createRoleStructureUserUniqueIndex() {
        int duplicates = entityManager.createNativeQuery("""
                    UPDATE role_id_structure_id
                    SET delete_at = NOW()
                    WHERE delete_at IS NULL
                      AND id NOT IN (
                          SELECT id FROM (
                              SELECT DISTINCT ON (role_id, structure_id, user_account_id) id
                              FROM role_id_structure_id
                              WHERE delete_at IS NULL
                              ORDER BY role_id, structure_id, user_account_id, create_at DESC NULLS LAST
                          ) keepers
                      )
                """).executeUpdate();
        if (duplicates > 0) {
            log.warn("UniqueIndexMigration: {} doublon(s) role_id_structure_id soft-deleted", duplicates);
        }

        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_role_structure_user_unique
                        ON role_id_structure_id (role_id, structure_id, user_account_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        log.debug("UniqueIndexMigration: index uk_role_structure_user_unique OK");
    }

    /**
     * Same pattern on departement_structureid, keyed by (departement_id, structure_id, user_id).
     * Example: two active rows for one user, department and structure created at t1 < t2 leave the
     * t2 row active; a failed index build rolls back the soft-deletes.
     */
    private void createDepartementStructureUserUniqueIndex() {
        int duplicates = entityManager.createNativeQuery("""
                    UPDATE departement_structureid
                    SET delete_at = NOW()
                    WHERE delete_at IS NULL
                      AND id NOT IN (
                          SELECT id FROM (
                              SELECT DISTINCT ON (departement_id, structure_id, user_id) id
                              FROM departement_structureid
                              WHERE delete_at IS NULL
                              ORDER BY departement_id, structure_id, user_id, create_at DESC NULLS LAST
                          ) keepers
                      )
                """).executeUpdate();
        if (duplicates > 0) {
            log.warn("UniqueIndexMigration: {} doublon(s) departement_structureid soft-deleted", duplicates);
        }

        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS uk_departements_structure_user_unique
                        ON departement_structureid (departement_id, structure_id, user_id)
                        WHERE delete_at IS NULL
                """).executeUpdate();
        log.debug("UniqueIndexMigration: index uk_departements_structure_user_unique OK");
    }

    /**
     * Blank client_id values are cleared first, then ids that match no client, before the foreign
     * key is added, whose validation would otherwise fail on those rows. Blank ids no longer match
     * the orphan query once cleared, so the two logged counts do not overlap.
     */
    private void ensurePannierClientRelation() {
        int emptyIds = entityManager.createNativeQuery("""
                    UPDATE pannier
                    SET client_id = NULL
                    WHERE client_id IS NOT NULL AND TRIM(client_id) = ''
                """).executeUpdate();
        int orphans = entityManager.createNativeQuery("""
                    UPDATE pannier p
                    SET client_id = NULL
                    WHERE p.client_id IS NOT NULL
                      AND NOT EXISTS (SELECT 1 FROM client c WHERE c.id = p.client_id)
                """).executeUpdate();
        if (emptyIds + orphans > 0) {
            log.warn("UniqueIndexMigration: pannier.client_id nettoyé (vides={}, orphelins={})", emptyIds, orphans);
        }

        // The constraint is found by name across all tables; when present, nothing is added.
        // REFERENCES client without a column targets the primary key of client.
        Number existing = (Number) entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM pg_constraint
                    WHERE conname = 'fkpb1hy51x8i6t8wvhxpvdhjcdc'
                """).getSingleResult();
        if (existing != null && existing.intValue() > 0) {
            return;
        }

        entityManager.createNativeQuery("""
                    ALTER TABLE pannier
                        ADD CONSTRAINT FKpb1hy51x8i6t8wvhxpvdhjcdc
                        FOREIGN KEY (client_id) REFERENCES client
                """).executeUpdate();
        log.info("UniqueIndexMigration: FK pannier.client_id → client OK");
    }

    /**
     * Same clean-then-constrain pattern as the pannier relation, for
     * payment_fournisseur.fourniseur_id against fourniseur.
     */
    private void ensurePaymentFournisseurFourniseurRelation() {
        // Also treats the text 'null', in any case and with surrounding spaces, as missing: " NULL
        // " becomes a real NULL.
        int emptyIds = entityManager.createNativeQuery("""
                    UPDATE payment_fournisseur
                    SET fourniseur_id = NULL
                    WHERE fourniseur_id IS NOT NULL
                      AND (
                            TRIM(fourniseur_id) = ''
                            OR LOWER(TRIM(fourniseur_id)) = 'null'
                          )
                """).executeUpdate();
        int orphans = entityManager.createNativeQuery("""
                    UPDATE payment_fournisseur p
                    SET fourniseur_id = NULL
                    WHERE p.fourniseur_id IS NOT NULL
                      AND NOT EXISTS (SELECT 1 FROM fourniseur f WHERE f.id = p.fourniseur_id)
                """).executeUpdate();
        if (emptyIds + orphans > 0) {
            log.warn("UniqueIndexMigration: payment_fournisseur.fourniseur_id nettoyé (vides={}, orphelins={})",
                    emptyIds, orphans);
        }

        Number existing = (Number) entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM pg_constraint
                    WHERE conname = 'fkp7kd3v2tfib2gwhjkdsf0tjde'
                """).getSingleResult();
        if (existing != null && existing.intValue() > 0) {
            return;
        }

        entityManager.createNativeQuery("""
                    ALTER TABLE payment_fournisseur
                        ADD CONSTRAINT FKp7kd3v2tfib2gwhjkdsf0tjde
                        FOREIGN KEY (fourniseur_id) REFERENCES fourniseur
                """).executeUpdate();
        log.info("UniqueIndexMigration: FK payment_fournisseur.fourniseur_id → fourniseur OK");
    }

    /**
     * Drains facture, then pannier, each in its own batches and transactions; the two totals only
     * decide which log line is written.
     */
    private void backfillPrestataireFromVendeur() {
        int factures = drainPrestataireBackfill("facture");
        int paniers = drainPrestataireBackfill("pannier");
        if (factures + paniers > 0) {
            log.info("UniqueIndexMigration: prestataire_id renseigné depuis vendeur_id (factures={}, paniers={})",
                    factures, paniers);
        } else {
            log.debug("UniqueIndexMigration: aucun prestataire_id à renseigner");
        }
    }

    // Remplit prestataire_id depuis vendeur_id par lots, en sautant les lignes verrouillées
    private int drainPrestataireBackfill(String table) {
        // The table name is formatted into the SQL text, so only the two known names are accepted;
        // any other name throws before any SQL runs.
        if (!"facture".equals(table) && !"pannier".equals(table)) {
            throw new IllegalArgumentException(table);
        }
        int total = 0;
        int stalled = 0;
        while (stalled < 4) {
            // Each batch copies vendeur_id into prestataire_id for up to 300 rows whose
            // prestataire_id is blank and whose vendeur_id names an existing user_account,
            // skipping rows locked by other sessions. Example: 650 eligible unlocked rows give
            // batches of 300, 300 and 50, then an empty batch; the remaining count is 0, and 650
            // is returned.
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
                Integer updated = extensionTransactionTemplate.execute(status -> {
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '15s', true)").getSingleResult();
                    return entityManager.createNativeQuery(sql).executeUpdate();
                });
                int batch = updated == null ? 0 : updated.intValue();
                total += batch;
                if (batch > 0) {
                    stalled = 0;
                    continue;
                }
                // An empty batch while eligible rows remain means they are locked elsewhere. The
                // loop then waits 2, 4, 6 and 8 s, and after the fourth empty round it leaves the
                // loop for the final count below.
                if (countPrestataireBackfillRemaining(table) != 0L) {
                    stalled++;
                    sleepQuietly(2000L * stalled);
                    continue;
                }
                return total;
            } catch (RuntimeException e) {
                // Lock timeouts share the same stalled counter: up to three in a row are retried,
                // and the next one returns what was filled so far.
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
        // Counted again after the loop because SKIP LOCKED left some rows unfilled; they are
        // handled on a later start.
        long left = countPrestataireBackfillRemaining(table);
        if (left > 0L) {
            log.warn("UniqueIndexMigration: {} {} encore sans prestataire_id (lignes verrouillées), reprise au prochain démarrage",
                    left, table);
        }
        return total;
    }

    /**
     * Same predicate as the batch but without SKIP LOCKED, so locked rows are counted too; it runs
     * in a new transaction of its own.
     */
    private long countPrestataireBackfillRemaining(String table) {
        Number count = extensionTransactionTemplate.execute(status -> (Number) entityManager.createNativeQuery(
                        ("SELECT COUNT(*) FROM %s t\n" +
                                "WHERE NULLIF(TRIM(t.prestataire_id), '') IS NULL\n" +
                                "  AND NULLIF(TRIM(t.vendeur_id), '') IS NOT NULL\n" +
                                "  AND EXISTS (SELECT 1 FROM user_account u WHERE u.id = t.vendeur_id)\n")
                                .formatted(table))
                .getSingleResult());
        return count == null ? 0L : count.longValue();
    }

    /**
     * Uniqueness is on the exact nom_complet value, unlike the matricule index: "Dupont" and
     * "dupont " are different keys here.
     */
    private void createClientUniqueIndexConcurrently() {
        if (indexExists("uk_client_name_structure_active")) {
            log.debug("UniqueIndexMigration: uk_client_name_structure_active déjà présent, skip");
            return;
        }

        // Counts active groups that would break the unique index. Rows with a NULL key column
        // never conflict in a unique index, so they are left out.
        long dupCount = countDuplicateGroups("""
                    SELECT COUNT(*) FROM (
                        SELECT nom_complet, structure_id
                        FROM client
                        WHERE delete_at IS NULL
                          AND nom_complet IS NOT NULL
                          AND structure_id IS NOT NULL
                        GROUP BY nom_complet, structure_id
                        HAVING COUNT(*) > 1
                    ) d
                    """);
        // Duplicates are only reported, never removed, so no invalid index is left behind; the
        // index is built on a later start once the data is cleaned.
        if (dupCount > 0) {
            log.error(
                    "UniqueIndexMigration: {} groupe(s) de doublons nom_complet/structure — index {} NON créé. Nettoyer puis redémarrer.",
                    dupCount,
                    "uk_client_name_structure_active"
            );
            return;
        }

        String ddl = "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS uk_client_name_structure_active" +
                " ON client (nom_complet, structure_id)" +
                " WHERE delete_at IS NULL";

        execConcurrently(ddl, "uk_client_name_structure_active");
    }

    /**
     * PostgreSQL rejects CREATE and DROP INDEX CONCURRENTLY inside a transaction block, so a
     * connection is taken straight from the pool and set to autocommit. Failures are logged, not
     * rethrown, so init continues. try-with-resources closes the statement and hands the
     * connection back.
     */
    private void execConcurrently(String ddl, String indexName) {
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
     * Each index is created concurrently, only when its name is absent, and covers only active
     * rows; a failure on one is logged and the next one is still tried.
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
        // Partial index over RETRAIT movements that have a historique_approv_id. INCLUDE
        // (quantite) stores the quantity in the index, so a sum over matching rows can be read
        // from the index without visiting the table.
        if (!indexExists("idx_mouvement_stock_retrait_approv")) {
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

    /**
     * Matches pg_indexes by name in the public schema only, whatever the table. Called from the
     * final part of init, it runs outside any step transaction.
     */
    private boolean indexExists(String indexName) {
        Number count = (Number) entityManager.createNativeQuery(
                "SELECT COUNT(*) FROM pg_indexes WHERE schemaname = 'public' AND indexname = :name")
                .setParameter("name", indexName)
                .getSingleResult();
        return count.intValue() > 0;
    }

    /**
     * Needs the privilege to create extensions; without it the step fails and is logged.
     */
    private void createExtention() {
        entityManager.createNativeQuery("CREATE EXTENSION IF NOT EXISTS pg_trgm").executeUpdate();
        entityManager.createNativeQuery("CREATE EXTENSION IF NOT EXISTS fuzzystrmatch").executeUpdate();
        log.debug("UniqueIndexMigration: extensions pg_trgm, fuzzystrmatch OK");
    }

    /**
     * Unlike the enum checks, this drops and re-adds the check on every start. All three
     * statements share the step transaction, so if the add fails the drop rolls back too. Any
     * status outside the four values, null included, is first rewritten to NON_PAYE so the add
     * succeeds; for example 'ANNULE' or the lowercase 'paye' becomes 'NON_PAYE', and that rewrite
     * stays.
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
                        "   OR devis_status NOT IN ('PAYE', 'NON_PAYE', 'REJETE', 'AVANCE')\n"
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

    /**
     * Checks the table inline but not the columns, so a missing column makes ADD CONSTRAINT fail
     * and rolls back the checks already rebuilt in this step.
     */
    private void syncSupportTicketEnumCheckConstraints() {
        Number tableExists = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM information_schema.tables\n" +
                                "WHERE table_schema = 'public' AND table_name = 'support_ticket'\n")
                .getSingleResult();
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

    /**
     * Only the table is checked; the category_type column must exist or the step fails.
     */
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

    /**
     * Each table is checked separately, so a missing resto table skips only its own checks.
     */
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

    /**
     * The first three calls check only for the table; the last two also check the column through
     * refreshEnumCheckIfPresent.
     */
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
     * Skips quietly when the table or the column is missing, so optional tables do not fail the
     * step.
     */
    private void refreshEnumCheckIfPresent(String table, String column, Enum<?>[] values) {
        if (!tableExists(table) || !columnExists(table, column)) {
            return;
        }
        refreshEnumCheckConstraint(table, column, values);
    }

    /**
     * Looks only in the public schema, like tableExists.
     */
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

    /**
     * The name follows PostgreSQL's default for a column check, table_column_check, so checks the
     * database named itself are found and replaced. Example: table client, column client_type,
     * values A and B give client_client_type_check CHECK ("client_type" IN ('A', 'B')). A check
     * that already names every value, even alongside others, is kept. Otherwise it is dropped and
     * recreated, and ADD CONSTRAINT checks every row, so a stored value outside the list fails the
     * step and the drop rolls back.
     */
    private void refreshEnumCheckConstraint(String table, String column, Enum<?>[] values) {
        String constraintName = table + "_" + column + "_check";
        if (enumCheckCovers(table, constraintName, values)) {
            return;
        }

        String inList = Arrays.stream(values)
                .map(e -> "'" + e.name() + "'")
                .collect(Collectors.joining(", "));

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
     * pg_get_constraintdef prints each literal in single quotes, such as 'A'::character varying,
     * so searching for the quoted name finds it. An empty values array counts as covered.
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

    /**
     * Present when constraintDefinition finds a row for this table and name.
     */
    private boolean constraintExists(String table, String constraintName) {
        return constraintDefinition(table, constraintName) != null;
    }

    /**
     * Returns the pg_get_constraintdef text for the named constraint on this public table, or null
     * when there is none. Only the first row is used; constraint names are unique per table.
     */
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
        if (rows.isEmpty() || rows.get(0) == null) {
            return null;
        }
        return rows.get(0).toString();
    }

    /**
     * Delegates to PlugInsKeysColumnMigration.normalize with the raw DataSource. It runs first in
     * init, outside any step transaction.
     */
    private void normalizePlugInsKeysColumn() throws Exception {
        PlugInsKeysColumnMigration.normalize(dataSource);
    }

    /**
     * Crée le schéma propre au module Présence si absent (additif, idempotent) :
     * 6 tables, leurs triggers de sync et leurs index.
     */
    private void ensurePresenceSchema() {
        // The array drives the per-table loop below and names the same six tables that are created
        // here.
        String[] tables = {"presence_parametre", "presence_planning", "presence_enrolement",
                "presence_evenement", "presence_cloture", "presence_fiche_ligne"};

        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS presence_parametre (
                id VARCHAR(36) PRIMARY KEY,
                api_objet_id VARCHAR(36) NOT NULL DEFAULT '',
                structure_id VARCHAR(36) NOT NULL,
                tolerance_minutes INTEGER NOT NULL DEFAULT 5,
                pin_actif BOOLEAN NOT NULL DEFAULT FALSE,
                badge_actif BOOLEAN NOT NULL DEFAULT FALSE,
                suite_data_version BIGINT NOT NULL DEFAULT 0,
                local_change BOOLEAN NOT NULL DEFAULT FALSE,
                modified_by_device_id TEXT,
                create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                delete_at TIMESTAMPTZ
            )
            """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS presence_planning (
                id VARCHAR(36) PRIMARY KEY,
                api_objet_id VARCHAR(36) NOT NULL DEFAULT '',
                structure_id VARCHAR(36) NOT NULL,
                jour_semaine INTEGER NOT NULL,
                heure_arrivee TIME NOT NULL,
                heure_depart TIME NOT NULL,
                pause_debut TIME,
                pause_fin TIME,
                suite_data_version BIGINT NOT NULL DEFAULT 0,
                local_change BOOLEAN NOT NULL DEFAULT FALSE,
                modified_by_device_id TEXT,
                create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                delete_at TIMESTAMPTZ
            )
            """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS presence_enrolement (
                id VARCHAR(36) PRIMARY KEY,
                api_objet_id VARCHAR(36) NOT NULL DEFAULT '',
                structure_id VARCHAR(36) NOT NULL,
                collaborateur_id VARCHAR(36) NOT NULL,
                pin_hash TEXT,
                badge_code VARCHAR(120),
                suite_data_version BIGINT NOT NULL DEFAULT 0,
                local_change BOOLEAN NOT NULL DEFAULT FALSE,
                modified_by_device_id TEXT,
                create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                delete_at TIMESTAMPTZ
            )
            """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS presence_evenement (
                id VARCHAR(36) PRIMARY KEY,
                api_objet_id VARCHAR(36) NOT NULL DEFAULT '',
                structure_id VARCHAR(36) NOT NULL,
                collaborateur_id VARCHAR(36) NOT NULL,
                type VARCHAR(32) NOT NULL,
                horodatage TIMESTAMP NOT NULL,
                device_id TEXT,
                origine VARCHAR(32) NOT NULL,
                latitude DOUBLE PRECISION,
                longitude DOUBLE PRECISION,
                identifiant_externe VARCHAR(120),
                statut VARCHAR(32) NOT NULL DEFAULT 'VALIDE',
                motif TEXT,
                auteur_id VARCHAR(36),
                evenement_origine_id VARCHAR(36),
                suite_data_version BIGINT NOT NULL DEFAULT 0,
                local_change BOOLEAN NOT NULL DEFAULT FALSE,
                modified_by_device_id TEXT,
                create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                delete_at TIMESTAMPTZ
            )
            """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS presence_cloture (
                id VARCHAR(36) PRIMARY KEY,
                api_objet_id VARCHAR(36) NOT NULL DEFAULT '',
                structure_id VARCHAR(36) NOT NULL,
                annee INTEGER NOT NULL,
                mois INTEGER NOT NULL,
                auteur_id VARCHAR(36),
                cloture_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                suite_data_version BIGINT NOT NULL DEFAULT 0,
                local_change BOOLEAN NOT NULL DEFAULT FALSE,
                modified_by_device_id TEXT,
                create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                delete_at TIMESTAMPTZ
            )
            """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS presence_fiche_ligne (
                id VARCHAR(36) PRIMARY KEY,
                api_objet_id VARCHAR(36) NOT NULL DEFAULT '',
                structure_id VARCHAR(36) NOT NULL,
                collaborateur_id VARCHAR(36) NOT NULL,
                annee INTEGER NOT NULL,
                mois INTEGER NOT NULL,
                jour INTEGER NOT NULL,
                minutes_travaillees INTEGER,
                minutes_retard INTEGER,
                minutes_heures_plus INTEGER,
                minutes_pause INTEGER,
                incomplet BOOLEAN NOT NULL DEFAULT FALSE,
                absence BOOLEAN NOT NULL DEFAULT FALSE,
                hors_planning BOOLEAN NOT NULL DEFAULT FALSE,
                indicateurs_calcules BOOLEAN NOT NULL DEFAULT FALSE,
                suite_data_version BIGINT NOT NULL DEFAULT 0,
                local_change BOOLEAN NOT NULL DEFAULT FALSE,
                modified_by_device_id TEXT,
                create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                delete_at TIMESTAMPTZ
            )
            """).executeUpdate();

        // Par table : compteur de version en BIGINT (défaut 0), puis triggers de sync.
        for (String table : tables) {
            // Converts the column of an older table to BIGINT; a table created above already has
            // it. Table names are concatenated unquoted and come only from the fixed array.
            entityManager.createNativeQuery(
                    "ALTER TABLE " + table + " ALTER COLUMN suite_data_version TYPE BIGINT").executeUpdate();
            entityManager.createNativeQuery(
                    "ALTER TABLE " + table + " ALTER COLUMN suite_data_version SET DEFAULT 0").executeUpdate();
            attachPresenceSyncTriggers(table);
        }

        // Partial unique indexes over active rows: one settings row per structure, one planning
        // row per weekday, one enrolment per collaborator, one closing per month and one sheet
        // line per collaborator and day. Badge codes are unique per structure after lower and
        // trim, so " AB1" and "ab1" conflict, while null or blank badges are exempt.
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_parametre_structure
                ON presence_parametre (structure_id) WHERE delete_at IS NULL
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_planning_jour
                ON presence_planning (structure_id, jour_semaine) WHERE delete_at IS NULL
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_enrolement_user
                ON presence_enrolement (structure_id, collaborateur_id) WHERE delete_at IS NULL
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_enrolement_badge
                ON presence_enrolement (structure_id, lower(trim(badge_code)))
                WHERE delete_at IS NULL AND badge_code IS NOT NULL AND trim(badge_code) <> ''
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE INDEX IF NOT EXISTS idx_presence_evenement_collab
                ON presence_evenement (structure_id, collaborateur_id, horodatage)
                WHERE delete_at IS NULL
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_cloture_mois
                ON presence_cloture (structure_id, annee, mois) WHERE delete_at IS NULL
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_fiche_ligne_jour
                ON presence_fiche_ligne (structure_id, collaborateur_id, annee, mois, jour)
                WHERE delete_at IS NULL
            """).executeUpdate();

        log.info("schéma présence: tables et index OK");
    }

    /**
     * (Re)attache à la table les deux triggers de versionnage et de local_change.
     *
     * <p>Idempotent ({@code DROP … IF EXISTS} avant chaque recréation).</p>
     */
    private void attachPresenceSyncTriggers(String table) {
        // Names are concatenated and substituted unquoted; the only caller passes fixed lowercase
        // table names from the presence list.
        entityManager.createNativeQuery(
                "DROP TRIGGER IF EXISTS trg_update_suite_data_version_" + table + " ON " + table).executeUpdate();
        entityManager.createNativeQuery(
                "DROP TRIGGER IF EXISTS trg_" + table + "_set_local_change ON " + table).executeUpdate();

        // Chaque trigger n'est créé que si sa fonction existe déjà.
        entityManager.createNativeQuery("""
            DO $$
            BEGIN
                IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'update_suite_data_version') THEN
                    EXECUTE 'CREATE TRIGGER trg_update_suite_data_version_%s
                        BEFORE INSERT OR UPDATE ON %s
                        FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                END IF;

                IF EXISTS (SELECT 1 FROM pg_proc WHERE proname = 'set_local_change') THEN
                    EXECUTE 'CREATE TRIGGER trg_%s_set_local_change
                        BEFORE INSERT OR UPDATE ON %s
                        FOR EACH ROW EXECUTE FUNCTION set_local_change()';
                END IF;
            END $$
            """.formatted(table, table, table, table)).executeUpdate();
    }
}
