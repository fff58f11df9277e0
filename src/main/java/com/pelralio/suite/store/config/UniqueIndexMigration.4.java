package com.pelralio.suite.store.config;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Component("uniqueIndexMigration")
@Order(Integer.MIN_VALUE + 1)
public class UniqueIndexMigration {

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate extensionTransactionTemplate;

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
        // This is a partial index, so it only holds rows with local_change = true.
        entityManager.createNativeQuery("""
                CREATE INDEX IF NOT EXISTS idx_storefront_order_local_change
                    ON storefront_order (local_change) WHERE local_change = true
                """).executeUpdate();
        // Both triggers are dropped before the backfill UPDATE so it does not fire them. Each is
        // recreated below only if its function exists, which keeps the step rerunnable.
        entityManager.createNativeQuery("""
                DROP TRIGGER IF EXISTS trg_update_suite_data_version_storefront_order
                    ON storefront_order
                """).executeUpdate();
        entityManager.createNativeQuery("""
                DROP TRIGGER IF EXISTS trg_storefront_order_set_local_change
                    ON storefront_order
                """).executeUpdate();
        // Every part of this block depends on a function in pg_proc. On a database without those
        // functions, the columns and indexes are still created and this block changes nothing.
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

    private void migrateUpdateAt(String tableName, String sourceColumn) {
        runStep("colonne update_at " + tableName,
                () -> addUpdateAtColumn(tableName));
        // The fill runs after the column step and checks the catalog again itself. If the column
        // could not be added, the fill returns 0 without error.
        int filled = drainNullUpdateAt(tableName, sourceColumn);
        if (filled > 0) {
            log.info("UniqueIndexMigration: {}.update_at renseigné sur {} ligne(s)", tableName, filled);
        }
    }

    /** Crée la colonne {@code update_at} (nullable) si elle est absente. */
    private void addUpdateAtColumn(String tableName) {
        // Checking the table and the column first makes the step a no-op on a missing table and on
        // a second run, instead of raising an error.
        if (!tableExists(tableName) || columnExists(tableName, "update_at")) {
            return;
        }
        // The column is added as nullable with no default, so existing rows are left untouched
        // here and are filled afterwards in small batches.
        entityManager.createNativeQuery("ALTER TABLE " + quoteIdent(tableName) + " ADD COLUMN update_at TIMESTAMPTZ")
                .executeUpdate();
    }

    /**
     * Remplit {@code update_at} par petits lots ({@code FOR UPDATE SKIP LOCKED} + limite), dans des
     * transactions courtes, avec la colonne source si elle existe, sinon {@code now()}. Un dépassement
     * du délai de verrou est réessayé quelques fois avant abandon.
     */
    private int drainNullUpdateAt(String tableName, String sourceColumn) {
        // The value expression is built inside a short transaction that only reads the catalog. A
        // one-element array carries it out of the lambda, because a lambda can only capture
        // effectively final locals.
        final String[] valueExprHolder = new String[1];
        Boolean ready = extensionTransactionTemplate.execute(status -> {
            if (!tableExists(tableName) || !columnExists(tableName, "update_at")) {
                return Boolean.FALSE;
            }
            // When the source column exists, its null values still fall back to now(), so every
            // row claimed by a batch leaves with a non-null update_at.
            valueExprHolder[0] = columnExists(tableName, sourceColumn)
                    ? "COALESCE(t." + quoteIdent(sourceColumn) + ", now())"
                    : "now()";
            return Boolean.TRUE;
        });
        // A null or FALSE result means the table or the update_at column is missing, so nothing is
        // filled and 0 is returned.
        if (!Boolean.TRUE.equals(ready)) {
            return 0;
        }
        String valueExpr = valueExprHolder[0];
        String table = quoteIdent(tableName);
        // Each batch claims at most 400 rows whose update_at is still null, skipping rows another
        // transaction holds, and matches them back by ctid. Rows already filled drop out of the
        // next SELECT, so repeating the statement makes progress until a batch returns zero.
        String sql = "WITH todo AS ( SELECT ctid FROM " + table
                + " WHERE update_at IS NULL FOR UPDATE SKIP LOCKED LIMIT 400)"
                + " UPDATE " + table + " t SET update_at = " + valueExpr
                + " FROM todo WHERE t.ctid = todo.ctid";
        int filled = 0;
        int stalled = 0;
        // A batch that updates rows resets the counter to 0, so only consecutive lock timeouts
        // count. At most three retries are made, waiting 2 s, 4 s and then 6 s, and a fourth
        // timeout, like any other error, ends the loop with the rows filled so far.
        while (stalled < 4) {
            try {
                Integer updated = extensionTransactionTemplate.execute(status -> {
                    // The third argument true makes the lock_timeout setting local to this
                    // transaction, so the 15 s limit ends at commit or rollback and does not carry
                    // over on the pooled connection.
                    entityManager.createNativeQuery(
                            "SELECT set_config('lock_timeout', '15s', true)"
                    ).getSingleResult();
                    return entityManager.createNativeQuery(sql).executeUpdate();
                });
                // A null result from the template is counted as an empty batch, which stops the
                // loop.
                int batch = updated == null ? 0 : updated;
                filled += batch;
                // A batch of zero rows means no unlocked null rows remain and the loop ends. Rows
                // skipped because they were locked stay null until a later run.
                if (batch <= 0) {
                    break;
                }
                stalled = 0;
            } catch (RuntimeException e) {
                if (isLockTimeout(e) && stalled < 3) {
                    stalled++;
                    log.warn("UniqueIndexMigration: {}.update_at verrou occupé, nouvel essai {}/4",
                            tableName, stalled);
                    sleepQuietly(2000L * stalled);
                    continue;
                }
                log.error("UniqueIndexMigration: remplissage {}.update_at échoué: {}", tableName, e.getMessage(), e);
                break;
            }
        }
        return filled;
    }

    private void backfillMissingSuiteDataVersions() {
        // Each name in this list is handled by backfillTableSuiteDataVersion, which skips tables
        // that do not exist. Adding a name is therefore harmless before its table is created.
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

    private void backfillTableSuiteDataVersion(String tableName) {
        String trigger = "trg_update_suite_data_version_" + tableName;
        // The table name is inserted as raw text in the literals and trigger name, and quoted in
        // the ALTER TABLE and UPDATE statements. Inside the EXECUTE strings, quotes are doubled.
        // The first block returns early when the table is absent from the public schema, so listed
        // tables that do not exist yet are skipped.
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
        // Embedded double quotes are doubled. For example, a"b becomes "a""b". Quoting also makes
        // the name case-sensitive, so a name containing capitals must match the catalog exactly.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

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

    private void ensureClientWhatsAppProfileColumns() {
        addColumnIfAbsent("client", "profile_image", "TEXT");
        addColumnIfAbsent("client", "whatsapp_profile_name", "VARCHAR(255)");
        addColumnIfAbsent("client", "whatsapp_opt_out", "BOOLEAN NOT NULL DEFAULT FALSE");
        addColumnIfAbsent("crm_whatsapp_message", "wa_profile_name", "VARCHAR(255)");
        log.info("UniqueIndexMigration: colonnes client.profile_image / whatsapp_profile_name / whatsapp_opt_out OK");
    }

    private void ensureStorefrontCashierAlertColumns() {
        addColumnIfAbsent("structure", "numero_caissiere_whatsapp", "VARCHAR(40)");
        addColumnIfAbsent("structure", "storefront_commande_template_id", "VARCHAR(36)");
        addColumnIfAbsent("storefront_order", "cashier_alert_sent", "BOOLEAN NOT NULL DEFAULT FALSE");
        log.info("UniqueIndexMigration: colonnes alerte caissière vitrine OK");
    }

    private void ensureDeletedByColumns() {
        addColumnIfAbsent("facture", "deleted_by", "VARCHAR(64)");
        addColumnIfAbsent("equipement", "deleted_by", "VARCHAR(64)");
        addColumnIfAbsent("devis_client", "deleted_by", "VARCHAR(64)");
        log.info("UniqueIndexMigration: colonnes deleted_by OK");
    }

    private void ensureFactureFromRestoColumn() {
        addColumnIfAbsent("facture", "from_resto", "BOOLEAN NOT NULL DEFAULT FALSE");
        log.info("UniqueIndexMigration: facture.from_resto OK");
    }

    /**
     * The column type is concatenated unquoted, so it may carry NOT NULL DEFAULT clauses. On a
     * missing table, or an existing column, this is a no-op.
     */
    private void addColumnIfAbsent(String table, String column, String sqlType) {
        if (!tableExists(table) || columnExists(table, column)) {
            return;
        }
        entityManager.createNativeQuery(
                "ALTER TABLE " + quoteIdent(table) + " ADD COLUMN " + quoteIdent(column) + " " + sqlType
        ).executeUpdate();
    }

    private void ensureAccessRoleGuideConfigColumn() {
        entityManager.createNativeQuery(
                "ALTER TABLE access_role ADD COLUMN IF NOT EXISTS guide_config TEXT")
            .executeUpdate();
    }

    /** Table {@code company} + colonnes {@code client.genre / client_status} + peer WhatsApp. */
    private void ensureCrmCompanyAndPeerColumns() {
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
        // Empty strings are treated like null. For example, a row with peer_type '' and peer_id
        // null becomes 'CLIENT' with client_id as peer_id. Rows where both values are already set
        // are not touched.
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
        // These unique indexes apply only to rows that are not deleted, so a soft-deleted row does
        // not block a new one with the same structure_id or phone_account_id.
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
        // This widens state on tables created earlier with a shorter column. Any error is
        // swallowed so the rest of the method continues.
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
        // Uniqueness of structure_id, name and language covers only live rows, so a soft-deleted
        // template can be recreated with the same name and language.
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uk_crm_wa_meta_template_name_lang
                    ON crm_whatsapp_meta_template (structure_id, name, language)
                    WHERE delete_at IS NULL
                """).executeUpdate();
        log.info("UniqueIndexMigration: company + client.genre/status + peer columns + structure_whatsapp_account OK");
    }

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
        // This partial index excludes soft-deleted clients.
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

}
