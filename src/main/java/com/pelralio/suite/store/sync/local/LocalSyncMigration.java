/*
 * Brings the local PostgreSQL schema up to what sync needs, once, when the bean is initialized
 * under the local or localdev profiles. init runs every statement inside one TransactionTemplate
 * transaction. It creates sync_metadata, sync_manual_conflict and sync_local_context, and adds
 * local_change and modified_by_device_id to each public table having suite_data_version. It then
 * installs the set_local_change trigger function and attaches it. Each statement guards itself
 * with IF NOT EXISTS, column-existence checks, CREATE OR REPLACE, or DROP before CREATE, so
 * running it on every start leaves an up-to-date schema unchanged. A failure is logged and rolls
 * everything back without being rethrown.
 */
package com.pelralio.suite.store.sync.local;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migration du schéma pour la base LOCALE (store installé).
 * Crée sync_metadata, ajoute local_change et modified_by_device_id sur les tables
 * métier (celles ayant suite_data_version), crée le trigger set_local_change.
 * <p>
 * Exécuté à l'init du composant, dans sa propre transaction
 * (@Order(HIGHEST_PRECEDENCE)).
 */
@Slf4j
@Component("localSyncMigration")
@Profile({"local", "localdev"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class LocalSyncMigration {

    @PersistenceContext
    private EntityManager entityManager;

    // Built once from the injected manager; its execute call opens the transaction that wraps all
    // the native statements in init.
    private final TransactionTemplate transactionTemplate;

    public LocalSyncMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    // Runs after injection, so both entityManager and transactionTemplate are set when the
    // statements execute.
    @PostConstruct
    public void init() {
        // Exécution dans une transaction dédiée, commit à la fin du callback
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // One try around all steps, so the first failing statement skips the remaining
                // ones and lands in the catch below.
                try {
                    // 1) sync_metadata
                    entityManager.createNativeQuery(
                        "CREATE TABLE IF NOT EXISTS sync_metadata (" +
                        "id TEXT PRIMARY KEY, " +
                        "device_id TEXT NOT NULL, " +
                        "structure_id UUID, " +
                        "last_suite_data_version_pulled BIGINT NOT NULL DEFAULT 0, " +
                        "create_at TIMESTAMPTZ NOT NULL DEFAULT now(), " +
                        "update_at TIMESTAMPTZ NOT NULL DEFAULT now()" +
                        ")"
                    ).executeUpdate();
                    // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so the block
                    // below adds structure_id separately when an existing sync_metadata lacks it.
                    entityManager.createNativeQuery(
                        "CREATE INDEX IF NOT EXISTS idx_sync_metadata_device_id ON sync_metadata(device_id)"
                    ).executeUpdate();
                    // Ajouter structure_id si table existait déjà sans cette colonne
                    entityManager.createNativeQuery(
                        "DO $$\n" +
                        "BEGIN\n" +
                        "    IF NOT EXISTS (\n" +
                        "        SELECT 1 FROM information_schema.columns\n" +
                        "        WHERE table_schema = 'public' AND table_name = 'sync_metadata' AND column_name = 'structure_id'\n" +
                        "    ) THEN\n" +
                        "        ALTER TABLE sync_metadata ADD COLUMN structure_id UUID;\n" +
                        "    END IF;\n" +
                        "END $$\n"
                    ).executeUpdate();
                    // Created after the DO block, because on an already existing table
                    // structure_id only exists once that block has run.
                    entityManager.createNativeQuery(
                        "CREATE INDEX IF NOT EXISTS idx_sync_metadata_structure_id ON sync_metadata(structure_id)"
                    ).executeUpdate();

                    // 2) Colonnes local_change et modified_by_device_id sur les tables ayant suite_data_version
                    String addColumns =
                        "DO $$\n" +
                        "DECLARE\n" +
                        "    r RECORD;\n" +
                        "    col_exists BOOLEAN;\n" +
                        "BEGIN\n" +
                        "    FOR r IN\n" +
                        "        SELECT DISTINCT table_name\n" +
                        "        FROM information_schema.columns\n" +
                        "        WHERE column_name = 'suite_data_version'\n" +
                        "          AND table_schema = 'public'\n" +
                        "          AND table_name NOT LIKE 'sync_%%'\n" +
                        "    LOOP\n" +
                        "        SELECT EXISTS (\n" +
                        "            SELECT 1 FROM information_schema.columns\n" +
                        "            WHERE table_schema = 'public' AND table_name = r.table_name AND column_name = 'local_change'\n" +
                        "        ) INTO col_exists;\n" +
                        "        IF NOT col_exists THEN\n" +
                        "            EXECUTE format('ALTER TABLE %I ADD COLUMN local_change BOOLEAN NOT NULL DEFAULT false', r.table_name);\n" +
                        "            EXECUTE format('CREATE INDEX IF NOT EXISTS %I ON %I(local_change) WHERE local_change = true', 'idx_' || r.table_name || '_local_change', r.table_name);\n" +
                        "        END IF;\n" +
                        "\n" +
                        "        SELECT EXISTS (\n" +
                        "            SELECT 1 FROM information_schema.columns\n" +
                        "            WHERE table_schema = 'public' AND table_name = r.table_name AND column_name = 'modified_by_device_id'\n" +
                        "        ) INTO col_exists;\n" +
                        "        IF NOT col_exists THEN\n" +
                        "            EXECUTE format('ALTER TABLE %I ADD COLUMN modified_by_device_id TEXT', r.table_name);\n" +
                        "        END IF;\n" +
                        "    END LOOP;\n" +
                        "END $$;\n";
                    entityManager.createNativeQuery(addColumns).executeUpdate();

                    // Table des conflits manuels
                    String createConflictsTable =
                        "CREATE TABLE IF NOT EXISTS sync_manual_conflict (\n" +
                        "    id                  UUID PRIMARY KEY,\n" +
                        "    structure_id        UUID NOT NULL,\n" +
                        "    device_id           UUID NOT NULL,\n" +
                        "    table_name          TEXT NOT NULL,\n" +
                        "    row_id              TEXT NOT NULL,\n" +
                        "    error_code          TEXT NOT NULL,\n" +
                        "    error_message       TEXT,\n" +
                        "    server_row_data     JSONB,\n" +
                        "    resolved            BOOLEAN NOT NULL DEFAULT false,\n" +
                        "    resolved_at         TIMESTAMPTZ,\n" +
                        "    created_at          TIMESTAMPTZ NOT NULL DEFAULT now()\n" +
                        ");\n" +
                        "CREATE INDEX IF NOT EXISTS idx_sync_manual_conflict_resolved\n" +
                        "    ON sync_manual_conflict(resolved, structure_id, device_id);\n";
                    // One native query carries both the CREATE TABLE and its index on (resolved,
                    // structure_id, device_id); both use IF NOT EXISTS, so an existing table keeps
                    // its data.
                    entityManager.createNativeQuery(createConflictsTable).executeUpdate();

                    // Passer les colonnes texte des conflits en TEXT
                    String alterConflictsTextColumns =
                        "DO $$\n" +
                        "BEGIN\n" +
                        "    IF EXISTS (\n" +
                        "        SELECT 1 FROM information_schema.columns\n" +
                        "        WHERE table_schema = 'public' AND table_name = 'sync_manual_conflict'\n" +
                        "          AND column_name = 'table_name'\n" +
                        "    ) THEN\n" +
                        "        ALTER TABLE sync_manual_conflict ALTER COLUMN table_name TYPE TEXT;\n" +
                        "    END IF;\n" +
                        "    IF EXISTS (\n" +
                        "        SELECT 1 FROM information_schema.columns\n" +
                        "        WHERE table_schema = 'public' AND table_name = 'sync_manual_conflict'\n" +
                        "          AND column_name = 'row_id'\n" +
                        "    ) THEN\n" +
                        "        ALTER TABLE sync_manual_conflict ALTER COLUMN row_id TYPE TEXT;\n" +
                        "    END IF;\n" +
                        "    IF EXISTS (\n" +
                        "        SELECT 1 FROM information_schema.columns\n" +
                        "        WHERE table_schema = 'public' AND table_name = 'sync_manual_conflict'\n" +
                        "          AND column_name = 'error_code'\n" +
                        "    ) THEN\n" +
                        "        ALTER TABLE sync_manual_conflict ALTER COLUMN error_code TYPE TEXT;\n" +
                        "    END IF;\n" +
                        "    IF EXISTS (\n" +
                        "        SELECT 1 FROM information_schema.columns\n" +
                        "        WHERE table_schema = 'public' AND table_name = 'sync_manual_conflict'\n" +
                        "          AND column_name = 'error_message'\n" +
                        "    ) THEN\n" +
                        "        ALTER TABLE sync_manual_conflict ALTER COLUMN error_message TYPE TEXT;\n" +
                        "    END IF;\n" +
                        "END $$;\n";
                    // Each ALTER runs only if that column exists and converts it to TEXT, so a
                    // sync_manual_conflict table that already existed with other types for
                    // table_name, row_id, error_code or error_message ends up matching the
                    // definition above.
                    entityManager.createNativeQuery(alterConflictsTextColumns).executeUpdate();

                    // Contexte local minimal (user/abonnement/structure)
                    String createContextTable =
                        "CREATE TABLE IF NOT EXISTS sync_local_context (\n" +
                        "    id              TEXT PRIMARY KEY,\n" +
                        "    user_id         TEXT,\n" +
                        "    abonnement_id   TEXT,\n" +
                        "    structure_id    UUID,\n" +
                        "    updated_at      TIMESTAMPTZ NOT NULL DEFAULT now()\n" +
                        ");\n";
                    // Single small table for user, subscription and structure identifiers; created
                    // only if absent.
                    entityManager.createNativeQuery(createContextTable).executeUpdate();

                    // 3) Fonction et triggers set_local_change
                    String createTriggerFn =
                        "CREATE OR REPLACE FUNCTION set_local_change()\n" +
                        "RETURNS TRIGGER AS $$\n" +
                        "DECLARE\n" +
                        "    col_name TEXT;\n" +
                        "    old_value TEXT;\n" +
                        "    new_value TEXT;\n" +
                        "    has_changes BOOLEAN := false;\n" +
                        "    v_sync_apply TEXT;\n" +
                        "BEGIN\n" +
                        "    v_sync_apply := current_setting('app.sync_apply', true);\n" +
                        "    IF v_sync_apply = 'true' THEN\n" +
                        "        RETURN COALESCE(NEW, OLD);\n" +
                        "    END IF;\n" +
                        "    IF TG_OP = 'INSERT' THEN\n" +
                        "        NEW.local_change = true;\n" +
                        "        RETURN NEW;\n" +
                        "    END IF;\n" +
                        "    IF TG_OP = 'UPDATE' THEN\n" +
                        "        FOR col_name IN\n" +
                        "            SELECT column_name FROM information_schema.columns\n" +
                        "            WHERE table_schema = TG_TABLE_SCHEMA AND table_name = TG_TABLE_NAME\n" +
                        "            AND column_name NOT IN ('suite_data_version', 'update_at', 'create_at', 'local_change', 'modified_by_device_id')\n" +
                        "        LOOP\n" +
                        "            EXECUTE format('SELECT ($1).%I::TEXT', col_name) INTO old_value USING OLD;\n" +
                        "            EXECUTE format('SELECT ($1).%I::TEXT', col_name) INTO new_value USING NEW;\n" +
                        "            IF (old_value IS DISTINCT FROM new_value) THEN\n" +
                        "                has_changes := true;\n" +
                        "                EXIT;\n" +
                        "            END IF;\n" +
                        "        END LOOP;\n" +
                        "        IF has_changes THEN\n" +
                        "            NEW.local_change = true;\n" +
                        "        END IF;\n" +
                        "    END IF;\n" +
                        "    RETURN NEW;\n" +
                        "END;\n" +
                        "$$ LANGUAGE plpgsql;\n";
                    // The trigger function first checks the session setting app.sync_apply.
                    // current_setting with true as second argument yields NULL when the setting is
                    // unset, so only an explicit 'true' makes it return the row untouched. On
                    // INSERT it always flags the row. On UPDATE it compares each column as text
                    // with IS DISTINCT FROM, so NULL to 'x' counts as a change. It skips
                    // suite_data_version, update_at, create_at, local_change and
                    // modified_by_device_id. For example, renaming 'A' to 'B' sets local_change
                    // true, while an update that only sets local_change = false or bumps update_at
                    // keeps the value written.
                    entityManager.createNativeQuery(createTriggerFn).executeUpdate();

                    // Candidate tables are the structure table plus every public table with
                    // structure_id whose name does not match 'sync_%%'; UNION removes duplicates,
                    // so structure is handled once. A trigger is attached only where local_change
                    // exists, and is dropped first so reruns recreate it. For table client the
                    // name is trg_client_set_local_change. The function must already exist, hence
                    // this comes after createTriggerFn.
                    String createTriggers =
                        "DO $$\n" +
                        "DECLARE\n" +
                        "    r RECORD;\n" +
                        "    trigger_name TEXT;\n" +
                        "BEGIN\n" +
                        "    FOR r IN (\n" +
                        "        SELECT 'structure' AS table_name\n" +
                        "        UNION\n" +
                        "        SELECT table_name FROM information_schema.columns\n" +
                        "        WHERE column_name = 'structure_id' AND table_schema = 'public'\n" +
                        "        AND table_name NOT LIKE 'sync_%%' AND table_name <> 'sync_metadata'\n" +
                        "    )\n" +
                        "    LOOP\n" +
                        "        IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = 'public' AND table_name = r.table_name AND column_name = 'local_change') THEN\n" +
                        "            trigger_name := 'trg_' || r.table_name || '_set_local_change';\n" +
                        "            EXECUTE format('DROP TRIGGER IF EXISTS %I ON %I', trigger_name, r.table_name);\n" +
                        "            EXECUTE format('CREATE TRIGGER %I BEFORE INSERT OR UPDATE ON %I FOR EACH ROW EXECUTE FUNCTION set_local_change()', trigger_name, r.table_name);\n" +
                        "        END IF;\n" +
                        "    END LOOP;\n" +
                        "END $$;\n";
                    entityManager.createNativeQuery(createTriggers).executeUpdate();
                    // Logged only when every statement above has succeeded.
                    log.info("Sync local: migration OK (sync_metadata, colonnes, triggers)");
                } catch (Exception e) {
                    // The exception is logged and swallowed, so init returns normally and bean
                    // creation continues.
                    log.error("Sync local migration échouée: {}", e.getMessage(), e);
                    // Marking the status rollback-only makes the template roll back instead of
                    // commit; PostgreSQL DDL is transactional, so none of this run's tables,
                    // columns or triggers persist.
                    status.setRollbackOnly();
                }
            }
        });
    }
}
