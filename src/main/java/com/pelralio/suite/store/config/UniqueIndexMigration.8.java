package com.pelralio.suite.store.config;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Migration de colonnes additive (idempotente) + création des index uniques.
 *
 * <p>Les index partiels {@code WHERE delete_at IS NULL} laissent les doublons
 * déjà soft-deletés coexister, mais interdisent d'en recréer un actif.</p>
 */
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {

    private static final Logger log = LoggerFactory.getLogger(UniqueIndexMigration.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Crée le schéma propre au module Présence si absent (additif, idempotent) :
     * 6 tables, leurs triggers de sync et leurs index.
     */
    private void ensurePresenceSchema() {
        // These names are concatenated directly into DDL, so the list must hold only fixed table
        // names. It must also name exactly the tables created below, or an ALTER or trigger step
        // fails on a missing table.
        String[] tables = {"presence_parametre", "presence_planning", "presence_enrolement",
                "presence_evenement", "presence_cloture", "presence_fiche_ligne"};

        // api_objet_id defaults to an empty string and has no unique index, so many rows may carry
        // that default at the same time.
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
            // CREATE TABLE IF NOT EXISTS never changes a table that already exists. These two
            // ALTERs are what bring an older table's suite_data_version to BIGINT with default 0.
            // They also re-run harmlessly when the column already matches.
            entityManager.createNativeQuery(
                    "ALTER TABLE " + table + " ALTER COLUMN suite_data_version TYPE BIGINT").executeUpdate();
            entityManager.createNativeQuery(
                    "ALTER TABLE " + table + " ALTER COLUMN suite_data_version SET DEFAULT 0").executeUpdate();
            // Triggers are attached only after the column fix above, so they always run against
            // the final column type.
            attachPresenceSyncTriggers(table);
        }

        // Every unique index here is partial on delete_at IS NULL, so soft-deleted duplicates do
        // not block it. Creation still fails if two active rows already share the key, and that
        // aborts the remaining steps.
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_parametre_structure
                ON presence_parametre (structure_id) WHERE delete_at IS NULL
            """).executeUpdate();
        // Allows at most one active planning per structure and day of week (jour_semaine).
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_planning_jour
                ON presence_planning (structure_id, jour_semaine) WHERE delete_at IS NULL
            """).executeUpdate();
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_enrolement_user
                ON presence_enrolement (structure_id, collaborateur_id) WHERE delete_at IS NULL
            """).executeUpdate();
        // Badge uniqueness ignores case and surrounding spaces, so " AB12" and "ab12" collide
        // within one structure_id. NULL or blank badges are left out of the index, so any number
        // of enrolments without a badge can coexist.
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_enrolement_badge
                ON presence_enrolement (structure_id, lower(trim(badge_code)))
                WHERE delete_at IS NULL AND badge_code IS NOT NULL AND trim(badge_code) <> ''
            """).executeUpdate();
        // This index is deliberately not unique, because several events for one collaborator may
        // share a timestamp. It only serves lookups by structure, collaborator and time.
        entityManager.createNativeQuery("""
            CREATE INDEX IF NOT EXISTS idx_presence_evenement_collab
                ON presence_evenement (structure_id, collaborateur_id, horodatage)
                WHERE delete_at IS NULL
            """).executeUpdate();
        // Allows one active closing per structure and month. The pair (annee, mois) identifies the
        // period, for example (2024, 3).
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uq_presence_cloture_mois
                ON presence_cloture (structure_id, annee, mois) WHERE delete_at IS NULL
            """).executeUpdate();
        // Allows at most one active sheet line per collaborator and calendar day.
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
        // Trigger names are built from the table name. For example, presence_fiche_ligne gives
        // trg_update_suite_data_version_presence_fiche_ligne (50 characters). Longer table names
        // must stay within PostgreSQL's 63-character identifier limit, or the DROP and CREATE
        // names get truncated.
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
