/*
 * Brings the PostgreSQL schema for the CRM WhatsApp and campaign features up to date once the
 * application is ready, using steps that can safely repeat on every start. onReady runs all steps
 * in one transaction. It adds missing columns to existing tables, creates the campaign,
 * qualification and signal tables if absent, and backfills delivery structure ids. It then drops
 * and recreates per-table triggers for every table in TABLES. Columns must be added before the
 * trigger step, because a trigger is attached only to a table that already has its column; any
 * exception is logged and rolls the whole batch back.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.sync.local.SyncOrderProvider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Garantit le schéma WhatsApp CRM : colonnes, table signal, triggers PG.
 * Exécuté une seule fois sur "ready".
 */
@Slf4j
@Component
public class CrmWhatsAppSyncReadyMigration {

    /**
     * The same list drives the column loop in onReady and both trigger loops. A table added here
     * therefore gets its bookkeeping columns first and its triggers afterwards, in the same run.
     */
    private static final List<String> TABLES = List.of(
            "company",
            "crm_whatsapp_template",
            "crm_whatsapp_meta_template",
            "crm_whatsapp_campaign",
            "crm_whatsapp_scheduled",
            "crm_whatsapp_message",
            "crm_whatsapp_delivery",
            "crm_campaign",
            "crm_campaign_segment",
            "crm_campaign_segment_member",
            "crm_campaign_run"
    );

    /**
     * Container-managed EntityManager. Native executeUpdate calls through it need the transaction
     * opened by transactionTemplate, because JPA rejects updates that run outside a transaction.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;
    private final Environment environment;
    private final ObjectProvider<SyncOrderProvider> syncOrderProvider;
    /**
     * Set on the first ready event, so a repeated or concurrent delivery of the event returns at
     * once. It is never reset, so a failed run is not retried while this bean lives.
     */
    private final AtomicBoolean ran = new AtomicBoolean(false);

    public CrmWhatsAppSyncReadyMigration(PlatformTransactionManager transactionManager,
                                         Environment environment,
                                         ObjectProvider<SyncOrderProvider> syncOrderProvider) {
        // A programmatic template with default settings (propagation REQUIRED) wraps the whole
        // migration in one transaction without needing @Transactional on this bean.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.environment = environment;
        this.syncOrderProvider = syncOrderProvider;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        // Every statement below shares this transaction. PostgreSQL DDL is transactional, so a
        // rollback also undoes tables, columns and triggers created earlier in the same run.
        transactionTemplate.executeWithoutResult(status -> {
            try {
                // ensureColumn does nothing when the table is absent, so these client columns
                // appear only once a client table exists.
                ensureColumn("client", "profile_image", "TEXT");
                ensureColumn("client", "whatsapp_profile_name", "VARCHAR(255)");
                ensureColumn("client", "whatsapp_opt_out", "BOOLEAN NOT NULL DEFAULT FALSE");
                // The default value contains single quotes. ensureColumn doubles them so the
                // definition survives being embedded in its EXECUTE string literal.
                ensureColumn("crm_whatsapp_scheduled", "send_kind", "VARCHAR(20) NOT NULL DEFAULT 'TEXT'");
                ensureColumn("crm_whatsapp_scheduled", "subject", "VARCHAR(180)");
                ensureColumn("crm_whatsapp_scheduled", "internal_note", "TEXT");
                ensureColumn("crm_whatsapp_scheduled", "meta_template_id", "VARCHAR(36)");
                ensureColumn("crm_whatsapp_scheduled", "template_language", "VARCHAR(16)");
                ensureColumn("crm_whatsapp_scheduled", "template_parameters", "TEXT");
                ensureColumn("crm_whatsapp_scheduled", "recipient_phone", "VARCHAR(40)");
                ensureColumn("crm_whatsapp_scheduled", "rendered_body", "TEXT");
                ensureColumn("crm_whatsapp_scheduled", "assigned_to_id", "VARCHAR(36)");
                ensureColumn("crm_whatsapp_scheduled", "whatsapp_status", "VARCHAR(20)");
                ensureColumn("crm_whatsapp_scheduled", "whatsapp_message_id", "VARCHAR(120)");
                ensureColumn("crm_whatsapp_scheduled", "claimed_at", "TIMESTAMPTZ");
                ensureColumn("crm_whatsapp_scheduled", "attempt_count", "INTEGER NOT NULL DEFAULT 0");
                // CRM Client
                ensureColumn("client", "genre", "VARCHAR(32)");
                ensureColumn("client", "client_status", "VARCHAR(32)");
                ensureColumn("client", "prospect_qualification_id", "VARCHAR(36)");
                ensureColumn("client", "company_id", "VARCHAR(36)");
                // No foreign key links client.prospect_qualification_id to this table, so creating
                // it after the column does not matter.
                ensureProspectQualificationTable();
                ensureCampaignTables();
                // Diffusions Meta / imports / mesures campagne
                ensureColumn("crm_campaign", "variable_bindings_json", "TEXT");
                ensureColumn("crm_campaign", "imported_contacts_json", "TEXT");
                ensureColumn("crm_campaign", "header_media_path", "VARCHAR(500)");
                ensureColumn("crm_campaign", "header_media_file_name", "VARCHAR(255)");
                ensureColumn("crm_campaign", "header_media_mime", "VARCHAR(127)");
                // If crm_whatsapp_delivery has not been created yet, these tracking columns are
                // skipped silently and are added on a later start.
                ensureColumn("crm_whatsapp_delivery", "run_id", "VARCHAR(36)");
                ensureColumn("crm_whatsapp_delivery", "delivered_at", "TIMESTAMPTZ");
                ensureColumn("crm_whatsapp_delivery", "read_at", "TIMESTAMPTZ");
                ensureColumn("crm_whatsapp_delivery", "clicked_button", "VARCHAR(255)");
                ensureColumn("crm_whatsapp_delivery", "clicked_at", "TIMESTAMPTZ");
                ensureColumn("fourniseur", "company_id", "VARCHAR(36)");
                // Messages : interlocuteur et données referral
                ensureColumn("crm_whatsapp_message", "peer_type", "VARCHAR(32)");
                ensureColumn("crm_whatsapp_message", "peer_id", "VARCHAR(64)");
                ensureColumn("crm_whatsapp_message", "referral_source_id", "VARCHAR(128)");
                ensureColumn("crm_whatsapp_message", "referral_source_type", "VARCHAR(32)");
                ensureColumn("crm_whatsapp_message", "referral_source_url", "TEXT");
                ensureColumn("crm_whatsapp_message", "referral_headline", "TEXT");
                ensureColumn("crm_whatsapp_message", "referral_body", "TEXT");
                ensureColumn("crm_whatsapp_message", "referral_media_type", "VARCHAR(32)");
                ensureColumn("crm_whatsapp_message", "referral_image_url", "TEXT");
                ensureColumn("crm_whatsapp_message", "referral_video_url", "TEXT");
                ensureColumn("crm_whatsapp_message", "referral_thumbnail_url", "TEXT");
                ensureColumn("crm_whatsapp_message", "referral_media_path", "VARCHAR(500)");
                ensureColumn("crm_whatsapp_message", "referral_media_mime", "VARCHAR(120)");
                // company is also in TABLES, so the loop asks for this column a second time. That
                // call finds the column and does nothing.
                ensureColumn("company", "suite_data_version", "BIGINT NOT NULL DEFAULT 0");

                // Adds version and device columns to each listed table that exists. Nothing here
                // creates a missing table, so absent tables stay absent and are also skipped by
                // the trigger loops.
                for (String table : TABLES) {
                    ensureColumn(table, "suite_data_version", "BIGINT NOT NULL DEFAULT 0");
                    ensureColumn(table, "modified_by_device_id", "TEXT");
                    if ("crm_whatsapp_message".equals(table)) {
                        ensureColumn(table, "wa_profile_name", "VARCHAR(255)");
                    }
                    if ("crm_whatsapp_delivery".equals(table)) {
                        // The column must exist before the backfill below can write to it.
                        ensureColumn(table, "structure_id", "VARCHAR(36)");
                        // Copies the owning campaign's structure_id onto deliveries whose value is
                        // NULL or empty. For example, a delivery with campaign_id X and an empty
                        // structure_id takes campaign X's structure_id. The IF guard lets the
                        // block run on a database that lacks either table; PL/pgSQL plans the
                        // UPDATE only when it reaches it. On later starts only rows that are still
                        // blank are touched.
                        entityManager.createNativeQuery("""
                                DO $$
                                BEGIN
                                    IF EXISTS (
                                        SELECT 1 FROM information_schema.tables
                                        WHERE table_schema = 'public' AND table_name = 'crm_whatsapp_delivery'
                                    ) AND EXISTS (
                                        SELECT 1 FROM information_schema.tables
                                        WHERE table_schema = 'public' AND table_name = 'crm_whatsapp_campaign'
                                    ) THEN
                                        UPDATE crm_whatsapp_delivery d
                                        SET structure_id = c.structure_id
                                        FROM crm_whatsapp_campaign c
                                        WHERE d.campaign_id = c.id
                                          AND (d.structure_id IS NULL OR d.structure_id = '');
                                    END IF;
                                END $$;
                                """).executeUpdate();
                    }
                    // local_change exists only under the local profile, and the matching triggers
                    // are added under the same condition further down.
                    if (environment.acceptsProfiles(Profiles.of("local"))) {
                        ensureColumn(table, "local_change", "BOOLEAN NOT NULL DEFAULT false");
                    }
                }
                // Runs after all column work, because each trigger is created only if its column
                // already exists at this point.
                recreateVersionTriggers();
                if (environment.acceptsProfiles(Profiles.of("local"))) {
                    recreateLocalChangeTriggers();
                }
                // Created last and not in TABLES, so it gets neither the bookkeeping columns nor
                // the triggers.
                ensureWaSyncSignalTable();
                // invalidate is called only when a SyncOrderProvider bean is present; otherwise
                // the step is skipped. It runs after every table and trigger step, still inside
                // the transaction.
                syncOrderProvider.ifAvailable(SyncOrderProvider::invalidate);
                log.info("CRM WhatsApp sync schema OK");
            } catch (Exception e) {
                log.warn("CRM WhatsApp sync schema: {}", e.getMessage());
                // Marks the transaction for rollback instead of rethrowing, so no partial set of
                // columns or triggers is committed.
                status.setRollbackOnly();
            }
        });
    }

    /** Tables des diffusions : campagnes, segments, membres et exécutions. */
    private void ensureCampaignTables() {
        // Already includes the header media and version columns, so a freshly created table
        // satisfies the later ensureColumn calls without any ALTER.
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS crm_campaign (
                    id VARCHAR(36) PRIMARY KEY,
                    structure_id VARCHAR(36) NOT NULL,
                    name VARCHAR(180) NOT NULL,
                    meta_template_id VARCHAR(36),
                    template_name VARCHAR(512),
                    template_language VARCHAR(16),
                    segment_id VARCHAR(36),
                    explicit_peers_json TEXT,
                    header_media_path VARCHAR(500),
                    header_media_file_name VARCHAR(255),
                    header_media_mime VARCHAR(127),
                    schedule_kind VARCHAR(20) NOT NULL DEFAULT 'IMMEDIATE',
                    time_zone VARCHAR(64) NOT NULL DEFAULT 'Africa/Douala',
                    run_at TIMESTAMPTZ,
                    frequency VARCHAR(20),
                    interval_count INTEGER,
                    days_of_week VARCHAR(32),
                    day_of_month INTEGER,
                    recurrence_start TIMESTAMPTZ,
                    recurrence_end TIMESTAMPTZ,
                    max_occurrences INTEGER,
                    status VARCHAR(20) NOT NULL DEFAULT 'DRAFT',
                    reject_reason TEXT,
                    next_run_at TIMESTAMPTZ,
                    remote_accepted_at TIMESTAMPTZ,
                    created_by VARCHAR(36),
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    delete_at TIMESTAMPTZ,
                    suite_data_version BIGINT NOT NULL DEFAULT 0
                )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS crm_campaign_segment (
                    id VARCHAR(36) PRIMARY KEY,
                    structure_id VARCHAR(36) NOT NULL,
                    name VARCHAR(180) NOT NULL,
                    mode VARCHAR(16) NOT NULL DEFAULT 'DYNAMIC',
                    criteria_json TEXT,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    delete_at TIMESTAMPTZ,
                    suite_data_version BIGINT NOT NULL DEFAULT 0
                )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS crm_campaign_segment_member (
                    id VARCHAR(36) PRIMARY KEY,
                    segment_id VARCHAR(36) NOT NULL,
                    structure_id VARCHAR(36) NOT NULL,
                    peer_type VARCHAR(32) NOT NULL,
                    peer_id VARCHAR(64) NOT NULL,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    suite_data_version BIGINT NOT NULL DEFAULT 0
                )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS crm_campaign_run (
                    id VARCHAR(36) PRIMARY KEY,
                    campaign_id VARCHAR(36) NOT NULL,
                    structure_id VARCHAR(36) NOT NULL,
                    occurrence_key VARCHAR(80) NOT NULL,
                    scheduled_for TIMESTAMPTZ NOT NULL,
                    started_at TIMESTAMPTZ,
                    finished_at TIMESTAMPTZ,
                    status VARCHAR(20) NOT NULL DEFAULT 'PENDING',
                    late_run BOOLEAN NOT NULL DEFAULT FALSE,
                    targeted INTEGER NOT NULL DEFAULT 0,
                    accepted INTEGER NOT NULL DEFAULT 0,
                    sent INTEGER NOT NULL DEFAULT 0,
                    delivered INTEGER NOT NULL DEFAULT 0,
                    read_count INTEGER NOT NULL DEFAULT 0,
                    failed INTEGER NOT NULL DEFAULT 0,
                    skipped INTEGER NOT NULL DEFAULT 0,
                    clicks INTEGER NOT NULL DEFAULT 0,
                    pending INTEGER NOT NULL DEFAULT 0,
                    error_message TEXT,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
                    suite_data_version BIGINT NOT NULL DEFAULT 0
                )
                """).executeUpdate();
        // Allows at most one run row per occurrence_key. A second insert with the same key fails,
        // so each scheduled occurrence can be recorded only once.
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uk_campaign_run_occurrence
                ON crm_campaign_run (occurrence_key)
                """).executeUpdate();
    }

    private void ensureProspectQualificationTable() {
        // Created only if absent. An existing table is never altered here, so later column changes
        // need ensureColumn calls in onReady.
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
    }

    /**
     * Adds a column only when the table exists in the public schema and lacks that column, so
     * repeated calls and missing tables are both no-ops. The table and column names are inserted
     * into the SQL as-is, so they must be plain identifiers without quotes.
     */
    private void ensureColumn(String table, String column, String definition) {
        // The definition ends up inside the single-quoted EXECUTE literal. For example, "DEFAULT
        // 'TEXT'" becomes "DEFAULT ''TEXT''", which PL/pgSQL reads back as 'TEXT' when it runs the
        // ALTER.
        String safeDefinition = definition.replace("'", "''");
        // Format order: table for the table check, table and column for the column check, then
        // table, column and definition for the ALTER.
        entityManager.createNativeQuery("""
                DO $$
                BEGIN
                    IF EXISTS (
                        SELECT 1 FROM information_schema.tables
                        WHERE table_schema = 'public' AND table_name = '%s'
                    ) AND NOT EXISTS (
                        SELECT 1 FROM information_schema.columns
                        WHERE table_schema = 'public' AND table_name = '%s' AND column_name = '%s'
                    ) THEN
                        EXECUTE 'ALTER TABLE %s ADD COLUMN %s %s';
                    END IF;
                END $$;
                """.formatted(table, table, column, table, column, safeDefinition)).executeUpdate();
    }

    /**
     * Reattaches update_suite_data_version to every table in TABLES. The step is skipped entirely
     * when that function is not defined, since CREATE TRIGGER would fail without it.
     */
    private void recreateVersionTriggers() {
        // Counts functions with this name in any schema, so a match in a schema other than public
        // still lets the loop run.
        Number fn = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*) FROM pg_proc WHERE proname = 'update_suite_data_version'
                """).getSingleResult();
        if (fn == null || fn.longValue() == 0) {
            return;
        }
        for (String table : TABLES) {
            String trigger = "trg_update_suite_data_version_" + table;
            // CREATE TRIGGER fails if a trigger with the same name exists, so the old one is
            // dropped first; that makes each start idempotent. The drop needs only the table,
            // while the create also requires the suite_data_version column. For example, the
            // crm_campaign table gets trigger trg_update_suite_data_version_crm_campaign.
            entityManager.createNativeQuery("""
                    DO $$
                    BEGIN
                        IF EXISTS (
                            SELECT 1 FROM information_schema.tables
                            WHERE table_schema = 'public' AND table_name = '%s'
                        ) THEN
                            EXECUTE 'DROP TRIGGER IF EXISTS %s ON %s';
                        END IF;
                        IF EXISTS (
                            SELECT 1 FROM information_schema.columns
                            WHERE table_schema = 'public'
                              AND table_name = '%s'
                              AND column_name = 'suite_data_version'
                        ) THEN
                            EXECUTE 'CREATE TRIGGER %s
                                     BEFORE INSERT OR UPDATE ON %s
                                     FOR EACH ROW EXECUTE FUNCTION update_suite_data_version()';
                        END IF;
                    END $$;
                    """.formatted(table, trigger, table, table, trigger, table)).executeUpdate();
        }
    }

    /**
     * Called only under the local profile. It follows the same drop-then-create pattern as
     * recreateVersionTriggers, but uses set_local_change and the local_change column.
     */
    private void recreateLocalChangeTriggers() {
        Number fn = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*) FROM pg_proc WHERE proname = 'set_local_change'
                """).getSingleResult();
        if (fn == null || fn.longValue() == 0) {
            return;
        }
        for (String table : TABLES) {
            // For example, crm_campaign_run gets trigger trg_crm_campaign_run_set_local_change.
            String trigger = "trg_" + table + "_set_local_change";
            // A table without local_change, such as one created after the column loop ran, loses
            // any old trigger and gets none back.
            entityManager.createNativeQuery("""
                    DO $$
                    BEGIN
                        IF EXISTS (
                            SELECT 1 FROM information_schema.tables
                            WHERE table_schema = 'public' AND table_name = '%s'
                        ) THEN
                            EXECUTE 'DROP TRIGGER IF EXISTS %s ON %s';
                        END IF;
                        IF EXISTS (
                            SELECT 1 FROM information_schema.columns
                            WHERE table_schema = 'public'
                              AND table_name = '%s'
                              AND column_name = 'local_change'
                        ) THEN
                            EXECUTE 'CREATE TRIGGER %s
                                     BEFORE INSERT OR UPDATE ON %s
                                     FOR EACH ROW EXECUTE FUNCTION set_local_change()';
                        END IF;
                    END $$;
                    """.formatted(table, trigger, table, table, trigger, table)).executeUpdate();
        }
    }

    /**
     * One row per structure_id, with a counter that starts at 0. An existing table is left
     * unchanged.
     */
    private void ensureWaSyncSignalTable() {
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS wa_sync_signal (
                    structure_id VARCHAR(36) PRIMARY KEY,
                    signal_version BIGINT NOT NULL DEFAULT 0,
                    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
                )
                """).executeUpdate();
    }
}
