package com.pelralio.suite.store.config;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.AnnouncementMediaType;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.enums.CodePromoType;
import com.pelralio.suite.store.models.enums.CommandeType;
import com.pelralio.suite.store.models.enums.CrmFolderType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.ImpayeEventType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ObjectMapper objectMapper;

    private final TransactionTemplate transactionTemplate;

    /** Une transaction par étape : une erreur sur une migration n’annule pas les suivantes. */
    private final TransactionTemplate extensionTransactionTemplate;

    private static final String PLAT_OPTIONS_FLAGS_EXISTANTS_TRUE_KEY =
            "equipement_plat_options_flags_existants_true_v1";
    private static final String PLAT_OPTIONS_FLAGS_EXISTANTS_TRUE_STRUCTURE_ID =
            "00000000-0000-0000-0000-000000000000";

    public UniqueIndexMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate          = new TransactionTemplate(transactionManager);
        this.extensionTransactionTemplate = new TransactionTemplate(transactionManager);
        this.extensionTransactionTemplate.setPropagationBehavior(
                TransactionDefinition.PROPAGATION_REQUIRES_NEW
        );
    }

    private void runStep(String name, Runnable step) {
        runStep(name, false, step);
    }

    /**
     * Retries a step up to 4 times, but only when the failure is a lock timeout; any other error,
     * or a fourth lock timeout, is logged and swallowed so startup continues.
     */
    private void runStep(String name, boolean advisoryLock, Runnable step) {
        int maxAttempts = 4;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                extensionTransactionTemplate.execute(status -> {
                    // The third argument true makes lock_timeout local to this transaction, so a
                    // blocked DDL gives up after 30s instead of waiting forever, and the setting
                    // does not leak to pooled connections.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)")
                            .getSingleResult();
                    // Steps that rewrite constraints or indexes take the same transaction-scoped
                    // advisory lock, so two instances starting together run them one at a time;
                    // the lock is released at commit or rollback.
                    if (advisoryLock) {
                        entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240003)")
                                .getSingleResult();
                    }
                    step.run();
                    return null;
                });
                return;
            } catch (RuntimeException e) {
                if (isLockTimeout(e) && attempt < maxAttempts) {
                    log.warn(
                            "UniqueIndexMigration: {} verrou occupé, nouvel essai {}/{}",
                            name, attempt, maxAttempts
                    );
                    // Linear backoff: waits 2s, 4s, then 6s between the four attempts, about 12s
                    // in total before giving up.
                    sleepQuietly(2000L * attempt);
                    continue;
                }
                log.error("UniqueIndexMigration: {} échouée: {}", name, e.getMessage(), e);
                return;
            }
        }
    }

    /**
     * Walks the whole cause chain, because the database message is usually wrapped by JPA and
     * Spring exceptions; the match is case-insensitive on the text "lock timeout".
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

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers can still see the interruption; the retry
            // loop itself keeps going.
            Thread.currentThread().interrupt();
        }
    }

    @PostConstruct
    public void init() {
        // Runs outside runStep, so it has no retry or lock_timeout; the catch keeps a failure here
        // from stopping the steps that follow.
        try {
            normalizePlugInsKeysColumn();
        } catch (Exception e) {
            log.error("UniqueIndexMigration: normalisation plug_ins_keys échouée: {}", e.getMessage(), e);
        }
        runStep("extensions PostgreSQL", this::createExtention);
        // Called directly rather than through runStep, so it handles its own transaction and
        // errors.
        backfillPrestataireFromVendeur();
        runStep("colonnes plat accompagnements", this::ensureEquipementPlatAccompagnementColumns);
        runStep("colonne custom_prise.zone_id", this::ensureCustomPriseZoneIdColumn);
        runStep("colonnes custom_prise horaires", this::ensureCustomPriseHoraireColumns);
        runStep("colonnes profil WhatsApp client", this::ensureClientWhatsAppProfileColumns);
        runStep("colonnes CRM company/peer", this::ensureCrmCompanyAndPeerColumns);
        runStep("access_role.guide_config", this::ensureAccessRoleGuideConfigColumn);
        runStep("schéma qualification prospect", this::ensureProspectQualificationSchema);
        runStep("colonnes CRM client", this::ensureClientCrmColumns);
        runStep("table follow-up recommendation", this::ensureClientFollowUpRecommendationTable);
        runStep("historiques dashboard comparaison", this::ensureDashboardComparisonHistoryTables);
        runStep("resto_table.nom", this::ensureRestoTableNomColumn);
        runStep("schéma POS resto", this::ensureRestoPosSchema);
        runStep("schéma cuisine panier", this::ensurePanierKitchenSchema);
        runStep("tables shots et cocktail_shots", this::ensureShotsAndCocktailShotsSchema);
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
        runStep("structure.catalogue_slug", this::ensureStructureCatalogueSlugColumn);
        runStep("table suite_pay_2fa_challenge", this::ensureSuitePay2faChallengeTable);
        runStep("schéma storefront", this::ensureStorefrontSchema);
        runStep("schéma présence", this::ensurePresenceSchema);
        runStep("schéma suggestions produit", this::ensureProductSuggestionSchema);
        runStep("colonnes alerte caissière vitrine", this::ensureStorefrontCashierAlertColumns);
        runStep("synchro storefront settings", this::ensureStorefrontSettingsSyncColumns);
        runStep("déclinaisons produit", this::ensureEquipementDeclinaisonSchema);
        runStep("colonnes deleted_by", this::ensureDeletedByColumns);
        runStep("facture.from_resto", this::ensureFactureFromRestoColumn);
        // Called directly, not through runStep.
        migrateUpdateAt("facture_backdate_audit", "modified_at");
        migrateUpdateAt("resto_kitchen_client_request", "create_at");
        migrateUpdateAt("panier_kitchen_client_request", "create_at");
        migrateUpdateAt("client_status_history", "create_at");
        migrateUpdateAt("client_follow_up_recommendation", "analyzed_at");
        migrateUpdateAt("code_promo_usage", "applied_at");
        runStep("backfill suite_data_version", this::backfillMissingSuiteDataVersions);
        runStep("FK pannier.client_id", this::ensurePannierClientRelation);
        runStep("FK payment_fournisseur.fourniseur_id", this::ensurePaymentFournisseurFourniseurRelation);
        runStep("index unique rôle", this::createRoleStructureUserUniqueIndex);
        runStep("index unique département", this::createDepartementStructureUserUniqueIndex);
        runStep("app_startup_migration", true, this::dropAppStartupMigrationTableIfExists);
        runStep(
                "backfill plat options flags existants",
                this::backfillEquipementPlatOptionsFlagsExistantsTrue
        );
        runStep("index mouvement", true, this::createMouvementIndex);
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
        // These calls run after all runStep steps. CREATE or DROP INDEX CONCURRENTLY cannot run
        // inside a transaction block, so they use execConcurrently instead of runStep.
        createEquipementUniqueIndexConcurrently();
        createEquipementDeclinaisonUniqueIndexConcurrently();
        createClientUniqueIndexConcurrently();
        createUserAccountMatriculeUniqueIndexConcurrently();
        removeEquipementUniqueIndexConcurrently();
        createDashboardPerformanceIndexes();
    }

    private void createUserAccountMatriculeUniqueIndexConcurrently() {
        String indexName = "uk_user_account_matricule_structure_active";
        // Checks for the index before counting duplicates, so later restarts skip the scan once
        // the index exists.
        if (indexExists(indexName)) {
            log.debug("UniqueIndexMigration: {} déjà présent, skip", indexName);
            return;
        }

        // Uses the same normalisation as the index expression, lower(trim(matricule)) per
        // structure, over active non-blank rows. For example, " AB1" and "ab1" in one structure
        // make one duplicate group and would make the index build fail.
        Number dupCount = transactionTemplate.execute(status -> {
            Object result = entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM (
                        SELECT structure_id, LOWER(TRIM(matricule)) AS m
                        FROM user_account
                        WHERE delete_at IS NULL
                          AND matricule IS NOT NULL
                          AND TRIM(matricule) <> ''
                        GROUP BY structure_id, LOWER(TRIM(matricule))
                        HAVING COUNT(*) > 1
                    ) d
                    """).getSingleResult();
            // A non-numeric result counts as zero duplicates.
            return result instanceof Number n ? n : 0;
        });

        // Duplicates are only reported, never removed; the index stays missing until the data is
        // cleaned and the application restarts.
        if (dupCount != null && dupCount.longValue() > 0) {
            log.error(
                    "UniqueIndexMigration: {} groupe(s) de doublons matricule/structure — index {} NON créé. Nettoyer puis redémarrer.",
                    dupCount.longValue(),
                    indexName
            );
            return;
        }

        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS "
                        + indexName
                        + " ON user_account (structure_id, lower(trim(matricule)))"
                        + " WHERE delete_at IS NULL AND matricule IS NOT NULL AND trim(matricule) <> ''",
                indexName
        );
    }

    /**
     * DROP ... IF EXISTS makes this step a no-op when the constraint is already gone, so it can
     * run on every start.
     */
    private void removePannierEquipementFourniseurIdNotNull() {
        String sql = """
                ALTER TABLE pannier_equipement
                DROP CONSTRAINT IF EXISTS pannier_equipement_fourniseur_id_not_null
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.debug("dropMaContrainte: contrainte pannier_equipement_fourniseur_id_not_null supprimée");
    }

    private void removeDepartementNameStructureActive() {
        String sql = """
                DROP INDEX IF EXISTS uk_departement_name_structure_active
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.info("================== dropMaContrainte: index uk_departement_name_structure_active supprimée =================");
    }

    /**
     * All constraints are dropped in one ALTER TABLE, so one lock is taken and the change is
     * all-or-nothing inside the step's transaction.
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

    private void removeFactureEnAttenteNotNull() {
        String sql = """
                ALTER TABLE facture
                DROP CONSTRAINT IF EXISTS facture_en_attente_not_null
                """;
        entityManager.createNativeQuery(sql).executeUpdate();
        log.debug("dropMaContrainte: contrainte facture_en_attente_not_null supprimée");
    }

    /**
     * Each listed column's CHECK is rebuilt from the current Java enum values, so new constants
     * are accepted by the database. Tables or columns that do not exist are skipped.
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
        // Matches only active rows in the same structure and api_objet_id, comparing category
        // titles trimmed and case-insensitively. Types other than PLAT and BOISSON give NULL, so
        // they never match.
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
        log.info("backfill category_id plat/boisson: {} ligne(s)", n);
    }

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

    private void removeEquipementUniqueIndexConcurrently() {
        final String index = "uk_equipement_name_structure_active";
        // Returns early when the index is already gone, so the concurrent drop only runs when
        // needed.
        if (!indexExists(index)) {
            log.debug("Index déjà supprimé, skip");
            return;
        }
        execConcurrently("DROP INDEX CONCURRENTLY IF EXISTS " + index, index);
    }

    private void createEquipementUniqueIndexConcurrently() {
        String indexName = "uk_equipement_name_equipement_type_structure_active";
        if (indexExists(indexName)) {
            log.debug("UniqueIndexMigration: {} déjà présent, skip", indexName);
            return;
        }
        // Before the unique index is built, every active group of (name, structure_id,
        // equipement_type) is cut down to its newest row by create_at, with NULL dates ranked
        // last. The other rows are soft-deleted with delete_at = NOW(), which cannot be undone
        // from here. Example: three active rows with the same key leave one active and two
        // deleted.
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
        // This runs only after the dedup transaction commits. The index is partial on delete_at IS
        // NULL, so rows soft-deleted above do not conflict.
        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS " + indexName
                        + " ON equipement (name, structure_id, equipement_type) WHERE delete_at IS NULL",
                indexName
        );
    }

    /**
     * Despite the name, this method never drops the table: it creates it when missing, or
     * otherwise brings its schema and constraints up to date.
     */
    private void dropAppStartupMigrationTableIfExists() {
        if (!tableExists("app_startup_migration")) {
            createAppStartupMigrationTable();
            return;
        }
        ensureAppStartupMigrationSchemaAndConstraints();
    }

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
        // Postgres unique indexes treat NULLs as distinct, so rows with a NULL structure_id are
        // not kept unique by migration_key alone.
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uq_app_startup_migration_key_structure
                ON app_startup_migration (migration_key, structure_id)
                """).executeUpdate();
    }
}
