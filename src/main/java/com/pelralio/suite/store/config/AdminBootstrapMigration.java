/*
 * Brings the admin_account table and a few related tables up to the expected shape at startup,
 * repairs and re-derives the admin permission flags, and creates a first super-user from the
 * admin.bootstrap.* properties when the table holds no account. The work runs in two phases from
 * one ApplicationReadyEvent listener: a DDL phase over a single auto-commit connection and
 * Statement, then a DML phase wrapped in a TransactionTemplate. The static column-name array
 * drives default setting, NULL repair and NOT NULL enforcement. An AtomicBoolean guard lets only
 * the first event on this bean do the work. Failures in the admin_account steps surface as
 * IllegalStateException, while the support_ticket, attachment and crm_folder steps log at debug
 * and carry on.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.admin.bootstrap.AdminBootstrapProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Au démarrage (ApplicationReady) : crée / patche {@code admin_account} puis insère le super-utilisateur
 * à partir des propriétés {@code admin.bootstrap.*} (secrets hachés via {@link PasswordEncoder}).
 */
@Slf4j
@Component("adminBootstrapMigration")
public class AdminBootstrapMigration {

    /**
     * Source of every connection used here: the DDL phase uses one connection for all its
     * statements, and each DML helper opens its own connection with dataSource.getConnection().
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Hashes both the bootstrap password and the bootstrap secret key, so the insert stores
     * password_hash and secret_key_hash values and never the raw strings.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Supplies username, password, secretKey and strictInProd. The DML phase trims the three
     * strings to null and uses the flag only when the prod profile is active.
     */
    @Autowired
    private AdminBootstrapProperties adminBootstrapProperties;

    /**
     * Read only by isProd to test whether the "prod" profile is active.
     */
    @Autowired
    private Environment environment;

    /**
     * Built once in the constructor from the injected transaction manager. It wraps the whole DML
     * phase, and that phase marks it rollback-only on any RuntimeException.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * Starts false and is flipped to true by the first event through compareAndSet, so repeated or
     * concurrent ready events find it already true and return.
     */
    private final AtomicBoolean migrated = new AtomicBoolean(false);

    /**
     * The transaction manager comes in through the constructor while the other dependencies are
     * field-injected after construction, so the constructor must not touch dataSource,
     * passwordEncoder or the properties.
     */
    public AdminBootstrapMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Runs once the application context reports ready. The DDL phase must finish before the DML
     * phase, because the DML queries read columns such as view_payments that only the DDL phase
     * adds.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // The flag is set before any work starts, so if the first run throws, a later ready event
        // on the same bean does not retry it.
        if (!migrated.compareAndSet(false, true)) {
            return;
        }
        // The DDL phase runs first; an IllegalStateException thrown there leaves
        // onApplicationReady before runDmlPhase is called.
        log.info("AdminBootstrapMigration: démarrage (après Hibernate ddl-auto / ApplicationReady)");
        runDdlPhase();
        runDmlPhase();
    }

    /**
     * Runs every schema step on one connection and one shared Statement. Order matters: the table
     * is created first, then columns are added for tables built with fewer columns, then defaults
     * are applied. The defaults step names view_payments and manage_payments, which CREATE TABLE
     * does not include, so it runs after the payment columns are added.
     */
    private void runDdlPhase() {
        try (Connection c = dataSource.getConnection()) {
            // With auto-commit on, each statement commits on its own. A failure partway through
            // keeps the earlier steps, and because every statement is IF NOT EXISTS or an UPDATE
            // that only sets TRUE, a rerun picks up from there. It also lets the error-swallowing
            // steps continue: in PostgreSQL a failed statement inside an open transaction would
            // abort everything after it.
            c.setAutoCommit(true);
            try (Statement st = c.createStatement()) {
                createTableIfNotExists(st);
                ensureAdminAccountExtendedColumns(st);
                ensureAdminGranularPermissionColumns(st);
                ensureAdminActionPermissionColumns(st);
                ensureAdminPaymentPermissionColumns(st);
                applyPermissionColumnDefaultsOnStatement(st);
                // This call and the two after it catch their own SQLException, so a missing
                // support_ticket table or a failed CREATE does not stop the phase.
                ensureSupportTicketColumns(st);
                ensureSupportTicketAttachmentTable(st);
                ensureCrmFolderTable(st);
            }
        } catch (SQLException e) {
            // Any SQLException from the admin_account steps ends the phase here and surfaces from
            // the listener.
            throw new IllegalStateException("AdminBootstrapMigration: phase DDL", e);
        }
    }

    /**
     * Cleans the table first and counts afterwards, so rows deleted as unrecoverable do not count
     * and a fresh super-user can still be created. Then it skips the insert if any row exists or
     * the configured username already exists. It requires all three properties to be present, and
     * throws only in prod with strictInProd set; otherwise it logs a warning.
     */
    private void runDmlPhase() {
        transactionTemplate.execute(status -> {
            try {
                sanitizeAdminAccounts();
                long count = countAccounts();
                String u = trimToNull(adminBootstrapProperties.getUsername());
                // Example: count 0 and username "Root" with no row matching LOWER(username) =
                // 'root' lets the method go on. Any existing row, whatever its name, stops the
                // insert.
                if (count > 0 || (u != null && adminAccountExists(u))) {
                    log.info("AdminBootstrapMigration: compte(s) admin déjà présent(s) (count={}), pas de nouvel INSERT bootstrap", count);
                    return null;
                }
                // Values that are blank after trimming count as missing. For example, a password
                // of "   " becomes null and takes the incomplete-properties branch.
                String p = trimToNull(adminBootstrapProperties.getPassword());
                String s = trimToNull(adminBootstrapProperties.getSecretKey());
                if (u == null || p == null || s == null) {
                    String msg = "AdminBootstrapMigration: aucun compte admin et propriétés admin.bootstrap.* incomplètes "
                            + "(username, password, secret-key requis pour créer le super-utilisateur).";
                    // Only this combination, the prod profile active and strictInProd true, stops
                    // startup. The exception is caught below, logged, the transaction is marked
                    // rollback-only, and the exception is rethrown.
                    if (isProd() && adminBootstrapProperties.isStrictInProd()) {
                        throw new IllegalStateException(msg + " strictInProd=true — arrêt du démarrage.");
                    }
                    // Outside that combination, missing properties only produce a warning, and the
                    // application runs with no admin account.
                    log.warn("{} Connexion admin impossible tant qu'aucun compte n'est créé.", msg);
                    return null;
                }
                insertSuperUser(u, p, s);
                log.info("AdminBootstrapMigration: super-utilisateur '{}' créé (changez les secrets en production).", u);
            } catch (RuntimeException e) {
                log.error("AdminBootstrapMigration: {}", e.getMessage(), e);
                status.setRollbackOnly();
                throw e;
            }
            // The template's result is never read; null just completes the callback.
            return null;
        });
    }

    /** Crée la table si elle n'existe pas (inclut les colonnes étendues). */
    private void createTableIfNotExists(Statement st) throws SQLException {
        // Fresh tables get 36 permission columns, with view_metrics and enabled defaulting to TRUE
        // and the rest to FALSE. view_payments and manage_payments are not in this statement and
        // come from the payment-columns step.
        st.execute("""
                CREATE TABLE IF NOT EXISTS admin_account (
                    id VARCHAR(36) NOT NULL PRIMARY KEY,
                    username VARCHAR(128) NOT NULL,
                    password_hash VARCHAR(255) NOT NULL,
                    secret_key_hash VARCHAR(255) NOT NULL,
                    super_admin BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_admins BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_migration BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_app_updates BOOLEAN NOT NULL DEFAULT FALSE,
                    view_app_updates BOOLEAN NOT NULL DEFAULT FALSE,
                    app_upload BOOLEAN NOT NULL DEFAULT FALSE,
                    app_delete BOOLEAN NOT NULL DEFAULT FALSE,
                    view_metrics BOOLEAN NOT NULL DEFAULT TRUE,
                    view_sync_status BOOLEAN NOT NULL DEFAULT FALSE,
                    view_instances BOOLEAN NOT NULL DEFAULT FALSE,
                    view_database_stats BOOLEAN NOT NULL DEFAULT FALSE,
                    view_subscriptions BOOLEAN NOT NULL DEFAULT FALSE,
                    view_subscription_detail BOOLEAN NOT NULL DEFAULT FALSE,
                    subscription_renew BOOLEAN NOT NULL DEFAULT FALSE,
                    subscription_activate_licence BOOLEAN NOT NULL DEFAULT FALSE,
                    subscription_purge BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_subscriptions BOOLEAN NOT NULL DEFAULT FALSE,
                    view_structures BOOLEAN NOT NULL DEFAULT FALSE,
                    view_structure_detail BOOLEAN NOT NULL DEFAULT FALSE,
                    structure_purge BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_structures BOOLEAN NOT NULL DEFAULT FALSE,
                    view_business_users BOOLEAN NOT NULL DEFAULT FALSE,
                    view_business_user_detail BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_business_users BOOLEAN NOT NULL DEFAULT FALSE,
                    manage_support BOOLEAN NOT NULL DEFAULT FALSE,
                    support_view_tickets BOOLEAN NOT NULL DEFAULT FALSE,
                    support_create_tickets BOOLEAN NOT NULL DEFAULT FALSE,
                    support_change_status BOOLEAN NOT NULL DEFAULT FALSE,
                    support_assign_tickets BOOLEAN NOT NULL DEFAULT FALSE,
                    support_ticket_messages BOOLEAN NOT NULL DEFAULT FALSE,
                    support_internal_notes BOOLEAN NOT NULL DEFAULT FALSE,
                    support_edit_ticket BOOLEAN NOT NULL DEFAULT FALSE,
                    support_close_tickets BOOLEAN NOT NULL DEFAULT FALSE,
                    support_subscribe_tickets BOOLEAN NOT NULL DEFAULT FALSE,
                    enabled BOOLEAN NOT NULL DEFAULT TRUE,
                    banned_until TIMESTAMPTZ,
                    created_at TIMESTAMPTZ NOT NULL,
                    updated_at TIMESTAMPTZ NOT NULL
                )
                """);
        // Uniqueness is on LOWER(username), so "Admin" and "admin" collide. This matches the
        // case-insensitive lookup in adminAccountExists and the lower-casing in insertSuperUser.
        st.execute("""
                CREATE UNIQUE INDEX IF NOT EXISTS uk_admin_account_username
                ON admin_account (LOWER(username))
                """);
    }

    /** Colonnes étendues — {@code ADD COLUMN IF NOT EXISTS}. */
    private void ensureAdminAccountExtendedColumns(Statement st) throws SQLException {
        // Brings older tables up to date. NOT NULL with DEFAULT FALSE fills existing rows with
        // FALSE when the column is added.
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_subscriptions BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_structures BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_business_users BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_support BOOLEAN NOT NULL DEFAULT FALSE");
        // Runs on each start, so any super_admin row gets manage_support back even if it was
        // cleared by hand.
        st.execute("UPDATE admin_account SET manage_support = TRUE WHERE super_admin = TRUE");
    }

    /** Colonnes permissions granulaires — idempotent. */
    private void ensureAdminGranularPermissionColumns(Statement st) throws SQLException {
        // Adds the view and support flags first so the derivation UPDATEs below can reference
        // them.
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_subscriptions BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_structures BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_business_users BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_view_tickets BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_create_tickets BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_change_status BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_assign_tickets BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_ticket_messages BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_internal_notes BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_edit_ticket BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_close_tickets BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS support_subscribe_tickets BOOLEAN NOT NULL DEFAULT FALSE");

        // Derivation only ever sets TRUE. A holder of manage_X or super_admin regains the matching
        // view or support flags on each start, and revoking manage_support later does not clear
        // the support_* flags.
        st.execute("UPDATE admin_account SET view_subscriptions = TRUE WHERE manage_subscriptions = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET view_structures = TRUE WHERE manage_structures = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET view_business_users = TRUE WHERE manage_business_users = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_view_tickets = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_create_tickets = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_change_status = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_assign_tickets = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_ticket_messages = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_internal_notes = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_edit_ticket = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_close_tickets = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET support_subscribe_tickets = TRUE WHERE manage_support = TRUE OR super_admin = TRUE");
    }

    /** Permissions action (upload/delete, détails, purge…). */
    private void ensureAdminActionPermissionColumns(Statement st) throws SQLException {
        // Adds the finer-grained action flags. Like the block above, the TRUE-only UPDATEs that
        // follow are re-applied on each start.
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_app_updates BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS app_upload BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS app_delete BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_sync_status BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_instances BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_database_stats BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_subscription_detail BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS subscription_renew BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS subscription_activate_licence BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS subscription_purge BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_structure_detail BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS structure_purge BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_business_user_detail BOOLEAN NOT NULL DEFAULT FALSE");

        st.execute("UPDATE admin_account SET view_app_updates = TRUE, app_upload = TRUE, app_delete = TRUE WHERE manage_app_updates = TRUE OR super_admin = TRUE");
        // view_metrics alone is enough to grant sync status, instances and database stats.
        // Example: a row with view_metrics TRUE and super_admin FALSE ends with all three TRUE.
        st.execute("UPDATE admin_account SET view_sync_status = TRUE, view_instances = TRUE, view_database_stats = TRUE WHERE view_metrics = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET view_subscriptions = TRUE, view_subscription_detail = TRUE, subscription_renew = TRUE, subscription_activate_licence = TRUE, subscription_purge = TRUE WHERE manage_subscriptions = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET view_structures = TRUE, view_structure_detail = TRUE, structure_purge = TRUE WHERE manage_structures = TRUE OR super_admin = TRUE");
        st.execute("UPDATE admin_account SET view_business_user_detail = TRUE WHERE manage_business_users = TRUE OR super_admin = TRUE");
        applyPermissionColumnDefaultsOnStatement(st);
    }

    /** Colonnes permissions paiements. */
    private void ensureAdminPaymentPermissionColumns(Statement st) throws SQLException {
        // The payment flags are absent from CREATE TABLE, so they are added here even on a freshly
        // created table.
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_payments BOOLEAN NOT NULL DEFAULT FALSE");
        st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_payments BOOLEAN NOT NULL DEFAULT FALSE");
        // Payment rights derive from manage_subscriptions or super_admin; there is no separate
        // manage flag for payments.
        st.execute("UPDATE admin_account SET view_payments = TRUE, manage_payments = TRUE WHERE manage_subscriptions = TRUE OR super_admin = TRUE");
    }

    /** Colonnes supplémentaires de support_ticket (erreurs ignorées). */
    private void ensureSupportTicketColumns(Statement st) {
        // support_ticket is not created in this class. Both ALTERs share one try, so if the first
        // fails the second is skipped and only a debug line is written.
        try {
            st.execute("ALTER TABLE support_ticket ADD COLUMN IF NOT EXISTS reported_by_user_id VARCHAR(36)");
            st.execute("ALTER TABLE support_ticket ADD COLUMN IF NOT EXISTS intervention_type VARCHAR(48)");
        } catch (SQLException e) {
            log.debug("AdminBootstrapMigration: colonnes support_ticket ignorées ({})", e.getMessage());
        }
    }

    /** Création explicite de crm_folder si absente (erreurs ignorées). */
    private void ensureCrmFolderTable(Statement st) {
        // Creates crm_folder with its three lookup indexes. Any failure skips the rest of this
        // block only, and is logged at debug.
        try {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS crm_folder (
                        id VARCHAR(36) PRIMARY KEY,
                        folder_type VARCHAR(24) NOT NULL,
                        name VARCHAR(128) NOT NULL,
                        description TEXT,
                        color VARCHAR(16),
                        sort_order INT NOT NULL DEFAULT 0,
                        active BOOLEAN NOT NULL DEFAULT TRUE,
                        create_at TIMESTAMPTZ NOT NULL,
                        update_at TIMESTAMPTZ NOT NULL,
                        delete_at TIMESTAMPTZ
                    )
                    """);
            st.execute("CREATE INDEX IF NOT EXISTS idx_crm_folder_type ON crm_folder (folder_type)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_crm_folder_sort ON crm_folder (sort_order)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_crm_folder_name ON crm_folder (name)");
        } catch (SQLException e) {
            log.debug("AdminBootstrapMigration: table crm_folder ignorée ({})", e.getMessage());
        }
    }

    /**
     * Creates the attachment table with an index on ticket_id; the table declares no foreign key
     * to support_ticket. Failures are logged at debug and ignored.
     */
    private void ensureSupportTicketAttachmentTable(Statement st) {
        try {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS support_ticket_attachment (
                        id VARCHAR(36) PRIMARY KEY,
                        ticket_id VARCHAR(36) NOT NULL,
                        original_file_name VARCHAR(512) NOT NULL,
                        stored_relative_path VARCHAR(1024) NOT NULL,
                        content_type VARCHAR(128),
                        file_size_bytes BIGINT,
                        sort_index INT NOT NULL DEFAULT 0,
                        created_at TIMESTAMPTZ NOT NULL
                    )
                    """);
            st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_support_ticket_attachment_ticket
                    ON support_ticket_attachment (ticket_id)
                    """);
        } catch (SQLException e) {
            log.debug("AdminBootstrapMigration: support_ticket_attachment ignoré ({})", e.getMessage());
        }
    }

    /**
     * The 36 boolean permission columns, super_admin included and enabled and banned_until
     * excluded. Each name is concatenated straight into ALTER and UPDATE statements, so every
     * entry must be a real admin_account column or those statements fail. A new permission column
     * needs adding here as well as to the DDL, the insert and the super-admin UPDATEs.
     */
    private static final String[] ADMIN_ACCOUNT_BOOLEAN_PERMISSION_COLUMNS = {
            "super_admin",
            "manage_admins", "manage_migration", "manage_app_updates",
            "view_app_updates", "app_upload", "app_delete",
            "view_metrics", "view_sync_status", "view_instances", "view_database_stats",
            "view_subscriptions", "view_subscription_detail", "subscription_renew",
            "subscription_activate_licence", "subscription_purge",
            "view_payments", "manage_payments", "manage_subscriptions",
            "view_structures", "view_structure_detail", "structure_purge", "manage_structures",
            "view_business_users", "view_business_user_detail", "manage_business_users",
            "manage_support", "support_view_tickets", "support_create_tickets",
            "support_change_status", "support_assign_tickets", "support_ticket_messages",
            "support_internal_notes", "support_edit_ticket",
            "support_close_tickets", "support_subscribe_tickets"
    };

    /** Pose DEFAULT FALSE sur les colonnes permissions et DEFAULT TRUE sur enabled. */
    private void applyPermissionColumnDefaultsOnStatement(Statement st) throws SQLException {
        // Sets DEFAULT FALSE on all 36 columns, which replaces the TRUE default CREATE TABLE gave
        // view_metrics. Rows inserted later without that column therefore get FALSE.
        for (String col : ADMIN_ACCOUNT_BOOLEAN_PERMISSION_COLUMNS) {
            st.execute("ALTER TABLE admin_account ALTER COLUMN " + col + " SET DEFAULT FALSE");
        }
        // enabled is outside the array and keeps its TRUE default here.
        st.execute("ALTER TABLE admin_account ALTER COLUMN enabled SET DEFAULT TRUE");
        log.debug("AdminBootstrapMigration: DEFAULT posés sur colonnes permissions");
    }

    /**
     * Order: repair NULLs and re-derive rights, then delete rows still NULL in four key columns,
     * then re-grant everything to super-admins. The counts only drive log lines.
     */
    private void sanitizeAdminAccounts() {
        // The returned total mixes different counts. A row with three NULL columns adds 3, and
        // every super_admin row adds 1 through the final full-grant UPDATE. So a table with one
        // super-admin and no NULLs returns 1 and logs an info line.
        int repaired = repairAdminAccountPermissionColumns();
        if (repaired > 0) {
            log.info("AdminBootstrapMigration: {} compte(s) admin — colonnes permissions réparées (NULL → FALSE/TRUE)", repaired);
        }
        int removed = removeUnrecoverableAdminAccounts();
        if (removed > 0) {
            log.warn("AdminBootstrapMigration: {} compte(s) admin incomplets supprimés automatiquement (échec bootstrap précédent — un nouveau compte sera créé si admin.bootstrap.* est configuré)", removed);
        }
        ensureSuperAdminPermissionsComplete();
    }

    /**
     * Deletes rows where any of app_delete, view_app_updates, app_upload or
     * view_subscription_detail is NULL, and returns how many were deleted. An SQLException becomes
     * an IllegalStateException, which the DML phase rolls back and rethrows.
     */
    private int removeUnrecoverableAdminAccounts() {
        try (Connection c = dataSource.getConnection();
             Statement st = c.createStatement()) {
            return st.executeUpdate("""
                    DELETE FROM admin_account
                    WHERE app_delete IS NULL
                       OR view_app_updates IS NULL
                       OR app_upload IS NULL
                       OR view_subscription_detail IS NULL
                    """);
        } catch (SQLException e) {
            throw new IllegalStateException("AdminBootstrapMigration: suppression comptes admin invalides", e);
        }
    }

    /** Force toutes les permissions d'écran/actions à TRUE pour TOUT super_admin. */
    private void ensureSuperAdminPermissionsComplete() {
        try (Connection c = dataSource.getConnection();
             Statement st = c.createStatement()) {
            int n = st.executeUpdate("""
                    UPDATE admin_account SET
                        manage_admins = TRUE, manage_migration = TRUE, manage_app_updates = TRUE,
                        view_app_updates = TRUE, app_upload = TRUE, app_delete = TRUE,
                        view_metrics = TRUE, view_sync_status = TRUE, view_instances = TRUE,
                        view_database_stats = TRUE,
                        view_subscriptions = TRUE, view_subscription_detail = TRUE,
                        subscription_renew = TRUE, subscription_activate_licence = TRUE,
                        subscription_purge = TRUE, manage_subscriptions = TRUE,
                        view_payments = TRUE, manage_payments = TRUE,
                        view_structures = TRUE, view_structure_detail = TRUE,
                        structure_purge = TRUE, manage_structures = TRUE,
                        view_business_users = TRUE, view_business_user_detail = TRUE,
                        manage_business_users = TRUE, manage_support = TRUE,
                        support_view_tickets = TRUE, support_create_tickets = TRUE,
                        support_change_status = TRUE, support_assign_tickets = TRUE,
                        support_ticket_messages = TRUE, support_internal_notes = TRUE,
                        support_edit_ticket = TRUE, support_close_tickets = TRUE,
                        support_subscribe_tickets = TRUE
                    WHERE super_admin = TRUE
                    """);
            // n counts every super_admin row matched, including rows that were already fully
            // granted.
            if (n > 0) {
                log.debug("AdminBootstrapMigration: super-admin — {} compte(s) resynchronisé(s)", n);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("AdminBootstrapMigration: droits super-admin", e);
        }
    }

    /** Remplace les NULL des colonnes permissions et resynchronise les droits dérivés. */
    private int repairAdminAccountPermissionColumns() {
        // First replaces NULL with FALSE column by column, then re-applies the same derivations as
        // the DDL phase, then grants everything to super-admins, and finally tries to make each
        // column NOT NULL. The whole run shares one Statement on one connection.
        try (Connection c = dataSource.getConnection();
             Statement st = c.createStatement()) {
            int total = 0;
            for (String col : ADMIN_ACCOUNT_BOOLEAN_PERMISSION_COLUMNS) {
                // One UPDATE per column. The running total adds the rows changed for each column,
                // so one row can be counted several times.
                total += st.executeUpdate("UPDATE admin_account SET " + col + " = FALSE WHERE " + col + " IS NULL");
            }
            // Repeats the NULL-to-FALSE step for a subset of columns. Its WHERE clause limits the
            // update to rows that still hold a NULL in one of them.
            total += st.executeUpdate("""
                    UPDATE admin_account SET
                        view_app_updates = COALESCE(view_app_updates, FALSE),
                        app_upload = COALESCE(app_upload, FALSE),
                        app_delete = COALESCE(app_delete, FALSE),
                        view_sync_status = COALESCE(view_sync_status, FALSE),
                        view_instances = COALESCE(view_instances, FALSE),
                        view_database_stats = COALESCE(view_database_stats, FALSE),
                        view_subscriptions = COALESCE(view_subscriptions, FALSE),
                        view_subscription_detail = COALESCE(view_subscription_detail, FALSE),
                        subscription_renew = COALESCE(subscription_renew, FALSE),
                        subscription_activate_licence = COALESCE(subscription_activate_licence, FALSE),
                        subscription_purge = COALESCE(subscription_purge, FALSE),
                        view_payments = COALESCE(view_payments, FALSE),
                        manage_payments = COALESCE(manage_payments, FALSE),
                        view_structures = COALESCE(view_structures, FALSE),
                        view_structure_detail = COALESCE(view_structure_detail, FALSE),
                        structure_purge = COALESCE(structure_purge, FALSE),
                        view_business_user_detail = COALESCE(view_business_user_detail, FALSE),
                        support_view_tickets = COALESCE(support_view_tickets, FALSE),
                        support_create_tickets = COALESCE(support_create_tickets, FALSE),
                        support_change_status = COALESCE(support_change_status, FALSE),
                        support_assign_tickets = COALESCE(support_assign_tickets, FALSE),
                        support_ticket_messages = COALESCE(support_ticket_messages, FALSE),
                        support_internal_notes = COALESCE(support_internal_notes, FALSE),
                        support_edit_ticket = COALESCE(support_edit_ticket, FALSE),
                        support_close_tickets = COALESCE(support_close_tickets, FALSE),
                        support_subscribe_tickets = COALESCE(support_subscribe_tickets, FALSE)
                    WHERE view_app_updates IS NULL OR app_upload IS NULL OR app_delete IS NULL
                       OR view_sync_status IS NULL OR view_instances IS NULL
                       OR view_database_stats IS NULL OR view_subscriptions IS NULL
                       OR view_subscription_detail IS NULL OR subscription_renew IS NULL
                       OR subscription_activate_licence IS NULL OR subscription_purge IS NULL
                       OR view_structures IS NULL OR view_structure_detail IS NULL
                       OR structure_purge IS NULL OR view_business_user_detail IS NULL
                       OR support_view_tickets IS NULL OR support_create_tickets IS NULL
                       OR support_change_status IS NULL OR support_assign_tickets IS NULL
                       OR support_ticket_messages IS NULL OR support_internal_notes IS NULL
                       OR support_edit_ticket IS NULL OR support_close_tickets IS NULL
                       OR support_subscribe_tickets IS NULL
                    """);
            // The IS DISTINCT FROM guards restrict these derivation UPDATEs to rows that would
            // actually change. They run through execute, so their row counts are not added to
            // total.
            st.execute("""
                    UPDATE admin_account SET view_app_updates = TRUE, app_upload = TRUE, app_delete = TRUE
                    WHERE (manage_app_updates = TRUE OR super_admin = TRUE)
                      AND (view_app_updates IS DISTINCT FROM TRUE OR app_upload IS DISTINCT FROM TRUE OR app_delete IS DISTINCT FROM TRUE)
                    """);
            st.execute("""
                    UPDATE admin_account SET view_sync_status = TRUE, view_instances = TRUE, view_database_stats = TRUE
                    WHERE (view_metrics = TRUE OR super_admin = TRUE)
                      AND (view_sync_status IS DISTINCT FROM TRUE OR view_instances IS DISTINCT FROM TRUE OR view_database_stats IS DISTINCT FROM TRUE)
                    """);
            st.execute("""
                    UPDATE admin_account SET
                        view_subscriptions = TRUE, view_subscription_detail = TRUE,
                        subscription_renew = TRUE, subscription_activate_licence = TRUE, subscription_purge = TRUE
                    WHERE (manage_subscriptions = TRUE OR super_admin = TRUE)
                      AND (view_subscriptions IS DISTINCT FROM TRUE OR view_subscription_detail IS DISTINCT FROM TRUE
                           OR subscription_renew IS DISTINCT FROM TRUE OR subscription_activate_licence IS DISTINCT FROM TRUE
                           OR subscription_purge IS DISTINCT FROM TRUE)
                    """);
            st.execute("""
                    UPDATE admin_account SET view_structures = TRUE, view_structure_detail = TRUE, structure_purge = TRUE
                    WHERE (manage_structures = TRUE OR super_admin = TRUE)
                      AND (view_structures IS DISTINCT FROM TRUE OR view_structure_detail IS DISTINCT FROM TRUE OR structure_purge IS DISTINCT FROM TRUE)
                    """);
            st.execute("""
                    UPDATE admin_account SET view_business_user_detail = TRUE
                    WHERE (manage_business_users = TRUE OR super_admin = TRUE)
                      AND view_business_user_detail IS DISTINCT FROM TRUE
                    """);
            st.execute("""
                    UPDATE admin_account SET
                        support_view_tickets = TRUE, support_create_tickets = TRUE, support_change_status = TRUE,
                        support_assign_tickets = TRUE, support_ticket_messages = TRUE, support_internal_notes = TRUE,
                        support_edit_ticket = TRUE, support_close_tickets = TRUE, support_subscribe_tickets = TRUE
                    WHERE (manage_support = TRUE OR super_admin = TRUE)
                      AND (support_view_tickets IS DISTINCT FROM TRUE OR support_create_tickets IS DISTINCT FROM TRUE
                           OR support_change_status IS DISTINCT FROM TRUE OR support_assign_tickets IS DISTINCT FROM TRUE
                           OR support_ticket_messages IS DISTINCT FROM TRUE OR support_internal_notes IS DISTINCT FROM TRUE
                           OR support_edit_ticket IS DISTINCT FROM TRUE OR support_close_tickets IS DISTINCT FROM TRUE
                           OR support_subscribe_tickets IS DISTINCT FROM TRUE)
                    """);
            // Unlike the derivations above, this count is added to total and includes every
            // super_admin row.
            total += st.executeUpdate("""
                    UPDATE admin_account SET
                        manage_admins = TRUE, manage_migration = TRUE, manage_app_updates = TRUE,
                        view_app_updates = TRUE, app_upload = TRUE, app_delete = TRUE,
                        view_metrics = TRUE, view_sync_status = TRUE, view_instances = TRUE,
                        view_database_stats = TRUE,
                        view_subscriptions = TRUE, view_subscription_detail = TRUE,
                        subscription_renew = TRUE, subscription_activate_licence = TRUE,
                        subscription_purge = TRUE, manage_subscriptions = TRUE,
                        view_payments = TRUE, manage_payments = TRUE,
                        view_structures = TRUE, view_structure_detail = TRUE,
                        structure_purge = TRUE, manage_structures = TRUE,
                        view_business_users = TRUE, view_business_user_detail = TRUE,
                        manage_business_users = TRUE, manage_support = TRUE,
                        support_view_tickets = TRUE, support_create_tickets = TRUE,
                        support_change_status = TRUE, support_assign_tickets = TRUE,
                        support_ticket_messages = TRUE, support_internal_notes = TRUE,
                        support_edit_ticket = TRUE, support_close_tickets = TRUE,
                        support_subscribe_tickets = TRUE
                    WHERE super_admin = TRUE
                    """);
            // Runs after all NULLs have been replaced, since SET NOT NULL fails on a column that
            // still holds NULL.
            enforceAdminPermissionColumnsNotNull(st);
            log.debug("AdminBootstrapMigration: repairAdminAccountPermissionColumns OK ({} ligne(s))", total);
            return total;
        } catch (SQLException e) {
            throw new IllegalStateException("AdminBootstrapMigration: réparation permissions admin_account", e);
        }
    }

    /**
     * Each ALTER has its own try, so a failure on one column is logged at trace and does not stop
     * the remaining columns or the caller.
     */
    private void enforceAdminPermissionColumnsNotNull(Statement st) throws SQLException {
        for (String col : ADMIN_ACCOUNT_BOOLEAN_PERMISSION_COLUMNS) {
            try {
                st.execute("ALTER TABLE admin_account ALTER COLUMN " + col + " SET NOT NULL");
            } catch (SQLException e) {
                log.trace("AdminBootstrapMigration: {} déjà NOT NULL ({})", col, e.getMessage());
            }
        }
    }

    /**
     * Lower-cases the already-trimmed name, checks again that no case-insensitive match exists,
     * then inserts a row with a random UUID id and hashes of both secrets. Example: a property
     * value of " Root " arrives as "Root" and is stored as "root".
     */
    private void insertSuperUser(String username, String plainPassword, String plainSecret) {
        String normalized = username.trim().toLowerCase();
        if (adminAccountExists(normalized)) {
            log.info("AdminBootstrapMigration: le compte '{}' existe déjà — INSERT bootstrap ignoré", normalized);
            return;
        }
        String id = UUID.randomUUID().toString();
        // The same encoder hashes both values; each hash goes in its own column, and neither raw
        // value is written.
        String ph = passwordEncoder.encode(plainPassword);
        String sh = passwordEncoder.encode(plainSecret);
        OffsetDateTime now = OffsetDateTime.now();
        // The VALUES list must line up with the column list: four placeholders, 36 TRUE literals
        // for the permission columns, TRUE for enabled, NULL for banned_until, then two
        // placeholders for the timestamps. Adding a column means adding a value in the same
        // position.
        String sql = """
                INSERT INTO admin_account (
                    id, username, password_hash, secret_key_hash,
                    super_admin, manage_admins, manage_migration, manage_app_updates,
                    view_app_updates, app_upload, app_delete,
                    view_metrics, view_sync_status, view_instances, view_database_stats,
                    view_subscriptions, view_subscription_detail,
                    subscription_renew, subscription_activate_licence, subscription_purge,
                    view_payments, manage_payments,
                    manage_subscriptions,
                    view_structures, view_structure_detail, structure_purge, manage_structures,
                    view_business_users, view_business_user_detail, manage_business_users,
                    manage_support,
                    support_view_tickets, support_create_tickets, support_change_status, support_assign_tickets,
                    support_ticket_messages, support_internal_notes, support_edit_ticket,
                    support_close_tickets, support_subscribe_tickets,
                    enabled, banned_until, created_at, updated_at
                ) VALUES (
                    ?, ?, ?, ?,
                    TRUE, TRUE, TRUE, TRUE,
                    TRUE, TRUE, TRUE,
                    TRUE, TRUE, TRUE, TRUE,
                    TRUE, TRUE,
                    TRUE, TRUE, TRUE,
                    TRUE, TRUE,
                    TRUE,
                    TRUE, TRUE, TRUE, TRUE,
                    TRUE, TRUE, TRUE,
                    TRUE,
                    TRUE, TRUE, TRUE, TRUE,
                    TRUE, TRUE, TRUE,
                    TRUE, TRUE,
                    TRUE, NULL, ?, ?
                )
                """;
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, normalized);
            ps.setString(3, ph);
            ps.setString(4, sh);
            // The same OffsetDateTime fills created_at and updated_at, so both start equal.
            ps.setObject(5, now);
            ps.setObject(6, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("AdminBootstrapMigration: insertion super-utilisateur", e);
        }
    }

    /**
     * True when the "prod" profile is active; only then can strictInProd stop startup.
     */
    private boolean isProd() {
        return environment.acceptsProfiles(Profiles.of("prod"));
    }

    /**
     * Returns null for null input or for a string that is empty after trimming; otherwise returns
     * the trimmed string. Examples: " a " gives "a", and "  " gives null.
     */
    private static String trimToNull(String v) {
        if (v == null) {
            return null;
        }
        String t = v.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * COUNT(*) returns exactly one row, so the first next() call moves onto it before the value is
     * read.
     */
    private long countAccounts() {
        try (Connection c = dataSource.getConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM admin_account")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("AdminBootstrapMigration: comptage admin_account", e);
        }
    }

    /**
     * LOWER is applied to both sides and the argument is trimmed, so "ROOT " matches a stored
     * "root", just as the unique index on LOWER(username) would treat them. The ResultSet is
     * closed together with its statement when the try block ends.
     */
    private boolean adminAccountExists(String username) {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT COUNT(*) FROM admin_account WHERE LOWER(username) = LOWER(?)")) {
            ps.setString(1, username.trim());
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1) > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("AdminBootstrapMigration: recherche compte admin", e);
        }
    }
}
