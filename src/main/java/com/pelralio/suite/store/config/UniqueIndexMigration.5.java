package com.pelralio.suite.store.config;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {

    @PersistenceContext
    private EntityManager entityManager;

/**
 * Creates the history tables used for dashboard comparisons plus their indexes. Every statement
 * uses IF NOT EXISTS, so it can run on every start without error.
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

        // Indexes lead with an id and end with create_at, serving time-ordered lookups per
        // structure or per invoice.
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

private void ensureClientFollowUpRecommendationTable() {
        // client_id references client(id), so client must already exist when this runs, and a
        // recommendation cannot point at a missing client.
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

        // Partial index covering only rows with should_follow_up = TRUE, to keep it small for
        // lookups of active recommendations by structure.
        entityManager.createNativeQuery("""
                    CREATE INDEX IF NOT EXISTS idx_follow_up_rec_structure_active
                        ON client_follow_up_recommendation (structure_id)
                        WHERE should_follow_up = TRUE
                    """).executeUpdate();

        // Unique per (client, structure), so each client holds at most one recommendation per
        // structure; an insert for an existing pair fails and has to update instead.
        entityManager.createNativeQuery("""
                    CREATE UNIQUE INDEX IF NOT EXISTS idx_follow_up_rec_client_structure
                        ON client_follow_up_recommendation (client_id, structure_id)
                    """).executeUpdate();

        log.info("UniqueIndexMigration: client_follow_up_recommendation OK");
    }

/**
 * Adds nom, then migrates any legacy numero values into it and drops numero.
 */
private void ensureRestoTableNomColumn() {
        entityManager.createNativeQuery("ALTER TABLE resto_table ADD COLUMN IF NOT EXISTS nom VARCHAR(255)")
                .executeUpdate();
        // Checks the catalog for the old numero column in the current schema only; the copy and
        // drop run just once, since after the drop the count is 0 and the block is skipped on
        // later starts.
        Number numeroCol = (Number) entityManager.createNativeQuery("""
                    SELECT COUNT(*) FROM information_schema.columns
                    WHERE table_schema = current_schema()
                      AND table_name = 'resto_table'
                      AND column_name = 'numero'
                    """).getSingleResult();
        if (numeroCol.intValue() > 0) {
            // Copies numero into nom only where nom is NULL or blank, so names already entered are
            // kept; this must run before the drop below or the values are lost.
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
        // Unlike the other steps, this one checks for the table first and skips all changes when
        // equipement is absent, so a fresh schema without it does not abort startup.
        if (!tableExists("equipement"))
            return;
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ADD COLUMN IF NOT EXISTS plat_accompagnements_actif BOOLEAN DEFAULT FALSE")
                .executeUpdate();
        // ADD COLUMN ... DEFAULT FALSE fills existing rows only when the column is new; this
        // UPDATE covers a column that already existed with NULLs, so the following SET NOT NULL
        // can succeed.
        entityManager.createNativeQuery(
                "UPDATE equipement SET plat_accompagnements_actif = FALSE WHERE plat_accompagnements_actif IS NULL")
                .executeUpdate();
        // Re-applies the default so a column created earlier without one still gets FALSE on new
        // inserts; every step here is repeatable on each start.
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_accompagnements_actif SET DEFAULT FALSE")
                .executeUpdate();
        // Must stay after the UPDATE above; reversing the order fails on any table holding NULLs
        // in this column.
        entityManager.createNativeQuery(
                "ALTER TABLE equipement ALTER COLUMN plat_accompagnements_actif SET NOT NULL")
                .executeUpdate();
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
        // The tables here are created in this method; the ALTER statements that follow on
        // resto_commande, resto_ligne_commande and equipement assume those tables already exist
        // and fail otherwise.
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
        // NOT NULL DEFAULT 0 in one ADD fills every existing row with 0, so no separate backfill
        // is needed, unlike montant_paye below.
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS kitchen_revision INTEGER NOT NULL DEFAULT 0")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_bon_commande ADD COLUMN IF NOT EXISTS print_config_id VARCHAR(36)")
                .executeUpdate();
        // Fills serveur_id from user_account_id for live orders that have none, skipping blank
        // strings on both sides so an empty id is never copied over.
        entityManager.createNativeQuery("""
                UPDATE resto_commande
                   SET serveur_id = user_account_id
                 WHERE delete_at IS NULL
                   AND (serveur_id IS NULL OR TRIM(serveur_id) = '')
                   AND user_account_id IS NOT NULL
                   AND TRIM(user_account_id) <> ''
                """).executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS montant_paye DOUBLE PRECISION")
                .executeUpdate();
        // Backfill before SET NOT NULL: existing rows got NULL from the bare ADD COLUMN, and the
        // constraint would be rejected while any remain.
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET montant_paye = 0 WHERE montant_paye IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ALTER COLUMN montant_paye SET DEFAULT 0")
                .executeUpdate();
        // SET NOT NULL runs in its own try because it fails if any row still holds NULL; the
        // failure is swallowed so the rest of the schema steps still run, leaving the column
        // nullable but defaulted to 0.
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
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET facture_status = 'EN_ATTENTE' WHERE facture_status IS NULL AND delete_at IS NULL")
                .executeUpdate();
        // Runs after the EN_ATTENTE backfill, so a settled order gets PAYE whether it was NULL or
        // just set to EN_ATTENTE above. Deleted rows are left untouched by both updates.
        entityManager.createNativeQuery(
                "UPDATE resto_commande SET facture_status = 'PAYE' WHERE statut = 'ENCAISSEE' AND (facture_status IS NULL OR facture_status = 'EN_ATTENTE') AND delete_at IS NULL")
                .executeUpdate();
        entityManager.createNativeQuery(
                "ALTER TABLE resto_commande ADD COLUMN IF NOT EXISTS remise DOUBLE PRECISION")
                .executeUpdate();
        // remise is backfilled and given a default but is never made NOT NULL, so inserts that
        // pass NULL explicitly are still accepted.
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
        // Marks lines already PRETE or SERVIE as destocked; without this, the new column's default
        // FALSE would make those lines look as if stock had not yet been taken for them.
        entityManager.createNativeQuery("""
                UPDATE resto_ligne_commande
                   SET stock_destocke = TRUE
                 WHERE delete_at IS NULL
                   AND stock_destocke = FALSE
                   AND statut_ligne IN ('PRETE', 'SERVIE')
                """).executeUpdate();
        // Partial indexes on live rows only (delete_at IS NULL), matching the soft-delete column
        // of these tables.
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
        // Folds the SUPPLEMENT type into ACCOMPAGNEMENT with the new flag set TRUE. It depends on
        // accompagnement_est_supplement existing, so it must stay after the ADD COLUMN above.
        // Deleted rows keep their old type.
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
        // One row per (structure, api_objet, client_request_id): a second insert with the same
        // request id fails, which lets a repeated kitchen request be detected instead of processed
        // twice.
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
        // Backfills an empty JSON array so readers never get NULL for existing rows; the column
        // itself stays nullable with no default, so new rows can still hold NULL.
        entityManager.createNativeQuery(
                "UPDATE equipement SET boisson_shots_json = '[]' WHERE boisson_shots_json IS NULL")
                .executeUpdate();
        log.info("UniqueIndexMigration: resto POS schema OK");
    }
}
