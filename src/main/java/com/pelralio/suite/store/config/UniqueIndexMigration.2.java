package com.pelralio.suite.store.config;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Migrations de schéma au démarrage : ajout de colonnes, création de tables et d'index,
 * backfill de données.
 */
@Slf4j
@Component("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class UniqueIndexMigration {
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Each statement is idempotent: IF NOT EXISTS, fill only blank ids, and a guarded PK change.
     * Together they bring app_startup_migration to its current shape however many times this runs.
     * The order matters: columns first, then ids, then dedup, then constraints.
     */
    private void ensureAppStartupMigrationSchemaAndConstraints() {
        entityManager
                .createNativeQuery("""
                    ALTER TABLE app_startup_migration
                        ADD COLUMN IF NOT EXISTS id TEXT
                """)
                .executeUpdate();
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
        // Resets the defaults on create_at and update_at. ADD COLUMN IF NOT EXISTS above does
        // nothing when the column already exists, so a default missing on an older column would
        // not be added there.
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
        // Fills id only where it is null or blank, so ids already set are kept. For example,
        // structure ' abc ' with key 'k1' gives 'abc:k1', and a null or blank structure gives
        // 'global:k1'. This runs before the dedup and the PK change because PRIMARY KEY (id) needs
        // id filled in every row.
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
        // Keeps one row per (migration_key, normalized structure) and deletes the rest, so the
        // primary key on id set just below cannot fail on duplicates. The survivor is the row with
        // the latest executed_at, then update_at, then create_at, with NULLs ranked last. Rows
        // with the same key and null, empty or "global" structure count as one group.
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
        // The constraint is replaced only when the current PK is not exactly the single column id.
        // Without this check, a rerun would drop and rebuild the key on every startup. The drop
        // comes before the add because both use the name app_startup_migration_pkey.
        if (!primaryKeyIsOnId("app_startup_migration")) {
            entityManager
                    .createNativeQuery("""
                        ALTER TABLE app_startup_migration DROP CONSTRAINT IF EXISTS app_startup_migration_pkey
                    """)
                    .executeUpdate();
            entityManager
                    .createNativeQuery("""
                        ALTER TABLE app_startup_migration ADD CONSTRAINT app_startup_migration_pkey PRIMARY KEY (id)
                    """)
                    .executeUpdate();
        }
        // This index covers the raw structure_id. The dedup above groups on the trimmed value, so
        // ' x' and 'x' both survive and are both allowed here. Rows with a NULL structure_id are
        // not constrained against each other, because PostgreSQL treats NULLs as distinct in a
        // unique index.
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
        // If any prerequisite table or column is missing, the method returns before writing
        // anything, including the marker. A later startup with the schema in place will still run
        // the backfill.
        if (!tableExists("equipement")
                || !columnExists("equipement", "plat_supplements_actif")
                || !columnExists("equipement", "plat_preferences_actif")
                || !tableExists("app_startup_migration")) {
            log.info(
                    "UniqueIndexMigration: {} skip (prérequis absents)",
                    "equipement_plat_options_flags_existants_true_v1");
            return;
        }
        // The marker lookup uses the exact key and the nil structure id. This matches the row
        // inserted at the end of this method, so a completed run is detected and the backfill is
        // skipped.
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
        // The IS DISTINCT FROM tests also catch NULL flags. Rows already TRUE on both flags are
        // left alone, so their update_at does not change. Soft-deleted rows and types other than
        // PLAT are never touched.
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
        // This must equal structure id + ':' + key, the same form the id backfill in
        // ensureAppStartupMigrationSchemaAndConstraints builds. Otherwise the marker would not
        // line up with the PK scheme.
        String markerId = "00000000-0000-0000-0000-000000000000:equipement_plat_options_flags_existants_true_v1";
        // The marker is inserted after the update. If the update throws, no marker exists and the
        // backfill is retried on the next start. Inserting a second marker would collide on the
        // primary key id.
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
        // The catalog lookup is limited to the 'public' schema. The columns come back ordered by
        // attnum, so a composite key returns several names.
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
        // True only for a single-column PK whose name matches "id" ignoring case. It returns false
        // when the table has no primary key or has a composite one.
        return cols.size() == 1 && "id".equalsIgnoreCase(cols.getFirst());
    }

    /**
     * Looks only in the 'public' schema. A table with the same name in another schema does not
     * count.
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
        // Uses TIMESTAMP without time zone for lock_until and locked_at. A name is at most 64
        // characters and is the primary key, so each lock name has one row.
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
        // Creates the tables only when absent. An existing table with different columns is left as
        // it is.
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

        // Must be created after spring_session because of the foreign key. Deleting a session
        // cascades to its attributes.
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

    private void createMouvementIndex() {
        // Partial indexes that cover only rows that are not soft-deleted, meaning delete_at IS
        // NULL.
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
     * CREATE TABLE IF NOT EXISTS does nothing on an existing table, so the addColumnIfAbsent calls
     * bring older tables up to date. On an existing table, structure_id and equipement_id are
     * added as nullable, and create_at and update_at are added with no default.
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

        // Must run before createMouvementIndex if that method is to succeed, because its second
        // index reads mouvement_stock.declinaison_id.
        addColumnIfAbsent("mouvement_stock", "declinaison_id", "VARCHAR(255)");
        addColumnIfAbsent("facture_equipement", "declinaison_id", "VARCHAR(255)");
        addColumnIfAbsent("pannier_equipement", "declinaison_id", "VARCHAR(255)");
        addColumnIfAbsent("devis_equipement", "declinaison_id", "VARCHAR(255)");

        // The foreign key is added only if no constraint with this name exists anywhere in the
        // database, whatever table it is on. ADD CONSTRAINT has no IF NOT EXISTS form, so the DO
        // block makes this step repeatable.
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

        // The triggers are dropped first so they can be recreated without a "trigger already
        // exists" error. Each one is recreated only if its function exists. Otherwise the table is
        // left with no trigger.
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
        // The early return skips a CONCURRENTLY statement entirely. Such a statement cannot run
        // inside a transaction block, so it goes through execConcurrently.
        if (indexExists("uk_equipement_declinaison_axes_active")) {
            return;
        }
        // Uniqueness is per equipement, on the axis values lower-cased and trimmed, for live rows
        // only. For example, ' Rouge ' and 'rouge' on the same equipement conflict, but a
        // soft-deleted duplicate does not.
        execConcurrently("CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS uk_equipement_declinaison_axes_active ON equipement_declinaison (equipement_id, lower(trim(axe1_valeur)), lower(trim(axe2_valeur))) WHERE delete_at IS NULL",
                "uk_equipement_declinaison_axes_active");
    }

    private void ensureStructureAssocierStructureId() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE structure_associer
                ADD COLUMN IF NOT EXISTS structure_id VARCHAR(255)
            """)
                .executeUpdate();
        // Blank structure_id values are copied from structure_source_id before the NOT NULL step.
        // If structure_source_id is itself NULL, SET NOT NULL fails and the migration stops.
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

    private void ensureTacheEquipementStructureId() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE tache_equipement
                ADD COLUMN IF NOT EXISTS structure_id VARCHAR(255)
            """)
                .executeUpdate();
        // Copies structure_id from the parent tache only when the parent's value is non-blank and
        // the row's own value is blank. Rows without a matching tache stay NULL, which is why no
        // NOT NULL is applied here.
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

    private void ensureCustomPriseZoneIdColumn() {
        entityManager
                .createNativeQuery("""
            ALTER TABLE custom_prise
                ADD COLUMN IF NOT EXISTS zone_id VARCHAR(255)
            """)
                .executeUpdate();
        log.debug("ensureCustomPriseZoneIdColumn: colonne zone_id OK");
    }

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

    private void ensureCodeProduitColumns() {
        // Existing rows get '' from the default when the column is added. The column is still
        // nullable, so an explicit NULL is allowed.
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

    private void ensureDepensePayementTypeColumn() {
        // Existing rows take 'ESPECE' when the column is added. After that, the value applies only
        // to inserts that leave out payement_type.
        entityManager
                .createNativeQuery("""
            ALTER TABLE depense
                ADD COLUMN IF NOT EXISTS payement_type VARCHAR(64) DEFAULT 'ESPECE'
            """)
                .executeUpdate();
        log.debug("ensureDepensePayementTypeColumn: colonne payement_type OK");
    }
}
