/*
 * Sets up the local-partner schema when the application starts. It creates the partner,
 * activation-key, commission and withdrawal tables, adds partner columns to existing tables,
 * resets the status check constraints, grants super admins the partner flags and reprices pending
 * commissions from payment amounts. onApplicationReady runs every step in a fixed order over one
 * auto-commit connection, so each statement commits on its own and a later failure does not undo
 * earlier ones. Each step uses IF NOT EXISTS or drop-then-add, so a restart can replay the whole
 * sequence on an already migrated database without error.
 */
package com.pelralio.suite.store.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Création des tables partenaires locaux et des colonnes associées si elles sont absentes.
 */
@Component
@Slf4j
public class LocalPartnerBootstrapMigration {

    @Autowired
    private DataSource dataSource;

    /** Une seule exécution par processus. */
    private final AtomicBoolean migrated = new AtomicBoolean(false);

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // compareAndSet lets only the first caller through, so a second delivery of
        // ApplicationReadyEvent in the same process does nothing.
        if (!this.migrated.compareAndSet(false, true))
            return;
        log.info("LocalPartnerBootstrapMigration: démarrage");
        try (Connection c = this.dataSource.getConnection()) {
            // Auto-commit is forced because this method never commits, so without it the DDL and
            // updates would depend on the pool's default mode.
            c.setAutoCommit(true);
            try (Statement st = c.createStatement()) {
                // Order matters: each table is created before the ALTERs that add columns to it,
                // and the recalculation runs last because it filters on withdrawal_request_id,
                // which exists only after ensureCommissionWithdrawalColumn.
                createLocalPartnerTable(st);
                ensureLogoUrlColumn(st);
                createActivationKeyTable(st);
                createCommissionEntryTable(st);
                createWithdrawalRequestTable(st);
                ensureCommissionWithdrawalColumn(st);
                ensureCommissionStatutCheckConstraint(st);
                ensureWithdrawalRequestStatutCheckConstraint(st);
                ensureWithdrawalPayoutColumns(st);
                ensureAbonnementColumn(st);
                ensureRegistrationPromoCodeColumn(st);
                ensureAdminAccountColumns(st);
                recalculatePartnerCommissionsFromPaymentAmount(st);
            }
        } catch (SQLException e) {
            // The SQLException is wrapped as an unchecked exception so the failure propagates out
            // of the listener, while the steps already executed stay committed.
            throw new IllegalStateException("LocalPartnerBootstrapMigration", e);
        }
    }

    private void createLocalPartnerTable(Statement st) throws SQLException {
        // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so any column added later
        // must come through its own ADD COLUMN IF NOT EXISTS step, as ensureLogoUrlColumn does.
        st.execute(
                """
                        CREATE TABLE IF NOT EXISTS local_partner (
                            id VARCHAR(36) NOT NULL PRIMARY KEY,
                            code VARCHAR(32) NOT NULL UNIQUE,
                            raison_sociale VARCHAR(255) NOT NULL,
                            nom_commercial VARCHAR(255),
                            email VARCHAR(255) NOT NULL,
                            telephone VARCHAR(50) NOT NULL,
                            pays VARCHAR(10) NOT NULL,
                            ville VARCHAR(128),
                            adresse TEXT,
                            zones_couvertes JSONB,
                            taux_ristourne DOUBLE PRECISION DEFAULT 0,
                            description TEXT,
                            statut VARCHAR(32) NOT NULL,
                            admin_account_id VARCHAR(36),
                            motif_rejet TEXT,
                            create_at TIMESTAMPTZ NOT NULL,
                            update_at TIMESTAMPTZ,
                            delete_at TIMESTAMPTZ,
                            suite_data_version INT DEFAULT 0
                        )
                        """);
        // These partial indexes cover only rows whose delete_at is NULL, and PostgreSQL uses them
        // only for queries that carry the same predicate.
        st.execute("CREATE INDEX IF NOT EXISTS idx_local_partner_statut ON local_partner (statut) WHERE delete_at IS NULL");
        st.execute("CREATE INDEX IF NOT EXISTS idx_local_partner_pays ON local_partner (pays) WHERE delete_at IS NULL");
    }

    private void ensureLogoUrlColumn(Statement st) throws SQLException {
        st.execute("ALTER TABLE local_partner ADD COLUMN IF NOT EXISTS logo_url VARCHAR(255)");
    }

    private void createActivationKeyTable(Statement st) throws SQLException {
        st.execute(
                """
                        CREATE TABLE IF NOT EXISTS local_partner_activation_key (
                            id VARCHAR(36) NOT NULL PRIMARY KEY,
                            local_partner_id VARCHAR(36) NOT NULL,
                            key_hash VARCHAR(255) NOT NULL,
                            expire_at TIMESTAMPTZ NOT NULL,
                            used_at TIMESTAMPTZ,
                            generated_by VARCHAR(36),
                            create_at TIMESTAMPTZ NOT NULL
                        )
                        """);
        st.execute(
                "CREATE INDEX IF NOT EXISTS idx_lp_activation_partner ON local_partner_activation_key (local_partner_id)");
    }

    private void createCommissionEntryTable(Statement st) throws SQLException {
        st.execute(
                """
                        CREATE TABLE IF NOT EXISTS partner_commission_entry (
                            id VARCHAR(36) NOT NULL PRIMARY KEY,
                            local_partner_id VARCHAR(36) NOT NULL,
                            abonnement_id VARCHAR(36) NOT NULL,
                            payment_history_id VARCHAR(36),
                            montant DOUBLE PRECISION NOT NULL,
                            statut VARCHAR(20) NOT NULL,
                            create_at TIMESTAMPTZ NOT NULL
                        )
                        """);
        st.execute(
                "CREATE INDEX IF NOT EXISTS idx_partner_commission_partner ON partner_commission_entry (local_partner_id)");
        // This partial unique index allows at most one commission entry per payment_history_id,
        // while any number of entries may have no payment id.
        st.execute(
                "CREATE UNIQUE INDEX IF NOT EXISTS uk_partner_commission_payment ON partner_commission_entry (payment_history_id) WHERE payment_history_id IS NOT NULL");
    }

    private void createWithdrawalRequestTable(Statement st) throws SQLException {
        st.execute(
                """
                        CREATE TABLE IF NOT EXISTS partner_commission_withdrawal_request (
                            id VARCHAR(36) NOT NULL PRIMARY KEY,
                            local_partner_id VARCHAR(36) NOT NULL,
                            montant_total DOUBLE PRECISION NOT NULL,
                            statut VARCHAR(20) NOT NULL,
                            partner_note TEXT,
                            admin_note TEXT,
                            motif_rejet TEXT,
                            requested_at TIMESTAMPTZ NOT NULL,
                            processed_at TIMESTAMPTZ,
                            processed_by_admin_id VARCHAR(36)
                        )
                        """);
        st.execute(
                "CREATE INDEX IF NOT EXISTS idx_partner_withdrawal_partner_statut ON partner_commission_withdrawal_request (local_partner_id, statut)");
    }

    private void ensureCommissionWithdrawalColumn(Statement st) throws SQLException {
        // A NULL withdrawal_request_id marks a commission that no withdrawal has claimed yet, and
        // the partial index below leaves those rows out.
        st.execute("ALTER TABLE partner_commission_entry ADD COLUMN IF NOT EXISTS withdrawal_request_id VARCHAR(36)");
        st.execute(
                "CREATE INDEX IF NOT EXISTS idx_partner_commission_withdrawal ON partner_commission_entry (withdrawal_request_id) WHERE withdrawal_request_id IS NOT NULL");
    }

    private void ensureCommissionStatutCheckConstraint(Statement st) throws SQLException {
        // The constraint is dropped and re-added on every start so that the status list in this
        // code is the one in force. The ADD fails, and stops the remaining steps, if any existing
        // row holds a status outside the list.
        st.execute("ALTER TABLE partner_commission_entry DROP CONSTRAINT IF EXISTS partner_commission_entry_statut_check");
        st.execute(
                """
                        ALTER TABLE partner_commission_entry
                        ADD CONSTRAINT partner_commission_entry_statut_check
                        CHECK (statut IN ('DUE', 'WITHDRAWAL_PENDING', 'PAID', 'CANCELLED'))
                        """);
    }

    private void ensureWithdrawalRequestStatutCheckConstraint(Statement st) throws SQLException {
        // This uses the same drop-then-add pattern as the commission check, applied to the
        // withdrawal request statuses.
        st.execute(
                "ALTER TABLE partner_commission_withdrawal_request DROP CONSTRAINT IF EXISTS partner_commission_withdrawal_request_statut_check");
        st.execute(
                """
                        ALTER TABLE partner_commission_withdrawal_request
                        ADD CONSTRAINT partner_commission_withdrawal_request_statut_check
                        CHECK (statut IN ('PENDING', 'APPROVED', 'REJECTED', 'CANCELLED'))
                        """);
    }

    private void ensureWithdrawalPayoutColumns(Statement st) throws SQLException {
        st.execute("ALTER TABLE partner_commission_withdrawal_request ADD COLUMN IF NOT EXISTS payout_id VARCHAR(36)");
        st.execute(
                "ALTER TABLE partner_commission_withdrawal_request ADD COLUMN IF NOT EXISTS payout_phone VARCHAR(32)");
        st.execute(
                "ALTER TABLE partner_commission_withdrawal_request ADD COLUMN IF NOT EXISTS payout_provider VARCHAR(64)");
    }

    /**
     * The abonnement table must already exist, because if it is missing the ALTER throws and every
     * later step is skipped.
     */
    private void ensureAbonnementColumn(Statement st) throws SQLException {

    st.execute("ALTER TABLE abonnement ADD COLUMN IF NOT EXISTS local_partner_id VARCHAR(36)");
    st.execute(
    "CREATE INDEX IF NOT EXISTS idx_abonnement_local_partner ON abonnement (local_partner_id) WHERE local_partner_id IS NOT NULL");
    }

    private void ensureRegistrationPromoCodeColumn(Statement st) throws SQLException {
    st.execute(
    "ALTER TABLE registration_promo_code ADD COLUMN IF NOT EXISTS local_partner_id VARCHAR(36)");
    }

    private void ensureAdminAccountColumns(Statement st) throws SQLException {
    st.execute("ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS local_partner_id VARCHAR(36)");
    // NOT NULL DEFAULT FALSE fills every existing admin row with false, so no account gains a
    // partner permission just because the column was added.
    st.execute(
    "ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_partner_clients BOOLEAN NOT NULL DEFAULT FALSE");
    st.execute(
    "ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_partner_payments BOOLEAN NOT NULL DEFAULT FALSE");
    st.execute(
    "ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_partner_commissions BOOLEAN NOT NULL DEFAULT FALSE");
    st.execute(
    "ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_partner_promo_codes BOOLEAN NOT NULL DEFAULT FALSE");
    st.execute(
    "ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS manage_local_partners BOOLEAN NOT NULL DEFAULT FALSE");
    st.execute(
    "ALTER TABLE admin_account ADD COLUMN IF NOT EXISTS view_local_partners BOOLEAN NOT NULL DEFAULT FALSE");
    // These updates run on every start, so a super admin whose view or manage flag was switched
    // off gets it set back to TRUE at the next boot.
    st.execute("UPDATE admin_account SET view_local_partners = TRUE WHERE super_admin = TRUE");
    st.execute("UPDATE admin_account SET manage_local_partners = TRUE WHERE super_admin = TRUE");

    }

    private void recalculatePartnerCommissionsFromPaymentAmount(Statement st) throws SQLException {
    // Each DUE commission that no withdrawal has claimed is repriced as the payment amount times
    // taux_ristourne percent; for example, an amount of 25000 at a rate of 4 gives 25000 × 4 /
    // 100.0 = 1000. Entries whose amount or rate is null or not positive keep their stored
    // montant, and entries in any status other than DUE are left alone. A rate change on a partner
    // therefore reprices that partner's remaining DUE entries at the next boot.
    int updated = st.executeUpdate(
    """
    UPDATE partner_commission_entry e
    SET montant = ph.amount * lp.taux_ristourne / 100.0
    FROM payment_history ph, local_partner lp
    WHERE e.payment_history_id = ph.id
      AND e.local_partner_id = lp.id
      AND e.statut = 'DUE'
      AND e.withdrawal_request_id IS NULL
      AND ph.amount IS NOT NULL
      AND ph.amount > 0
      AND lp.taux_ristourne IS NOT NULL
      AND lp.taux_ristourne > 0
    """);
    // In PostgreSQL the count includes rows whose montant came out unchanged, so repeated starts
    // can log the same non-zero count.
    if (updated > 0) {
    log.info(
    "LocalPartnerBootstrapMigration: {} commission(s) partenaire DUE recalculée(s) (taux × montant paiement)",
    updated);
    }
    }
}
