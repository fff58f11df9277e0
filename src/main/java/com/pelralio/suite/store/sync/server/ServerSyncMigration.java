/*
 * Prepares the PostgreSQL objects that version server rows for sync. A global BIGINT sequence
 * supplies suite_data_version values, and a BEFORE INSERT OR UPDATE trigger stamps them on rows of
 * structure-scoped tables when their data really changes. init runs ten steps in a fixed order,
 * each through runStep, which opens a new transaction, takes a shared advisory lock and retries
 * lock timeouts. Steps rely on IF NOT EXISTS, CREATE OR REPLACE and catalog checks so they can run
 * again at each start. A failed step is logged and rolled back without stopping later ones, and
 * init reports only whether all of them succeeded.
 */
package com.pelralio.suite.store.sync.server;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migration et mise en place de la synchronisation côté serveur.
 *
 * <p>Active en profils dev, prod et migration. Exécute au démarrage :</p>
 * <ul>
 *   <li>table structure_suite_counter (compteur par structure)</li>
 *   <li>séquence globale suite_data_version_seq + fonction get_next_suite_data_version</li>
 *   <li>trigger update_suite_data_version sur les tables avec structure_id</li>
 *   <li>index sur suite_data_version et update_at</li>
 *   <li>migration suite_data_version INT → BIGINT si nécessaire</li>
 *   <li>colonne modified_by_device_id si absente</li>
 * </ul>
 */
@Slf4j
@Component("serverSyncMigration")
@Profile({"dev", "prod", "migration"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ServerSyncMigration {

    // Shared container-managed entity manager; the native queries below join the transaction that
    // transactionTemplate opens around each step.
    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    public ServerSyncMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW gives each step its own transaction, so one step's DDL commits or rolls
        // back on its own, even if init were called inside another transaction.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * Exécute une étape idempotente dans sa propre transaction, sous un verrou
     * consultatif global qui sérialise les migrations concurrentes. Un timeout de
     * verrou est réessayé jusqu'à 4 fois ; une étape en échec est isolée et reprise
     * au prochain démarrage, au lieu de crasher l'initialisation du contexte.
     */
    private boolean runStep(String name, Runnable step) {
        // With 4 attempts, lock timeouts lead to waits of 2, 4 and 6 seconds between tries. A step
        // therefore gives up after at most four lock waits of 30 seconds plus 12 seconds of sleep.
        final int maxAttempts = 4;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                transactionTemplate.execute(status -> {
                    // The third argument true limits the 30-second lock_timeout to this
                    // transaction. Any lock wait longer than that, including the advisory lock
                    // below or a table lock needed by DDL, fails with a lock timeout error that
                    // the catch block can retry.
                    entityManager.createNativeQuery("SELECT set_config('lock_timeout', '30s', true)").getSingleResult();
                    // One fixed key is shared by all steps and held until commit or rollback, so
                    // two instances starting together run their steps one at a time. The batch
                    // function uses a different key, so it does not wait on this one.
                    entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240002)").getSingleResult();
                    step.run();
                    return null;
                });
                // Reached only after the template has committed the step.
                return true;
            } catch (RuntimeException e) {
                // Only lock timeouts are retried, and not on the last attempt; any other error, or
                // a fourth timeout, ends the step.
                if (isLockTimeout(e) && attempt < maxAttempts) {
                    log.warn("Sync server: {} verrou occupé, nouvel essai {}/{}", name, attempt, maxAttempts);
                    sleepQuietly(2000L * attempt);
                    continue;
                }
                // Une étape en échec est isolée (non bloquante) pour ne pas empêcher les
                // étapes suivantes ; elle sera reprise au prochain redémarrage.
                log.error("Sync server: {} échouée: {}", name, e.getMessage(), e);
                // The step's transaction was rolled back, so none of its changes remain; init
                // still goes on with the next step.
                return false;
            }
        }
        return false;
    }

    private static boolean isLockTimeout(Throwable error) {
        // Driver errors usually arrive wrapped in JPA or Spring exceptions, so the whole cause
        // chain is checked, matching the text without regard to case.
        Throwable current = error;
        while (current != null) {
            String message = current.getMessage();
            if (message != null && message.toLowerCase().contains("lock timeout")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag cleared by the exception so later code can still see it;
            // the retry then goes on at once.
            Thread.currentThread().interrupt();
        }
    }

    @PostConstruct
    public void init() {
        // &= is used rather than && so a failed step does not skip the ones after it; ok ends
        // false if any step failed.
        boolean ok = true;
        // The order matters. The counter table is read when the sequence is recalibrated, the
        // sequence must exist before the functions that call nextval run, and the trigger function
        // must exist before CREATE TRIGGER names it.
        ok &= runStep("compteur structure", this::createCounterTable);
        ok &= runStep("séquence suite_data_version", this::createVersionSequence);
        ok &= runStep("fonction get_next_suite_data_version", this::createGetNextVersionFunction);
        ok &= runStep("fonction get_next_suite_data_version batch", this::createGetNextVersionBatchFunction);
        ok &= runStep("fonction trigger update_suite_data_version", this::createUpdateVersionTriggerFunction);
        ok &= runStep("triggers suite_data_version", this::createTriggers);
        ok &= runStep("suite_data_version bigint", this::migrateSuiteDataVersionToBigint);
        ok &= runStep("colonne modified_by_device_id", this::addModifiedByDeviceIdIfAbsent);
        ok &= runStep("index de synchro", this::createSyncIndexes);
        ok &= runStep("tables historique synchro", this::createSyncHistoriqueTables);

        // Only logs the outcome; failures are not rethrown, so the application starts even with an
        // incomplete schema.
        if (ok) {
            log.info("Sync server: migration OK");
        } else {
            log.error("Sync server: migration incomplète, les étapes en erreur seront reprises au prochain démarrage");
        }
    }

    // One row per structure holding a BIGINT counter that starts at 0. Versions are handed out by
    // the global sequence, and this table's maximum only feeds the sequence recalibration.
    private void createCounterTable() {
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS structure_suite_counter (
                        structure_id      UUID   PRIMARY KEY,
                        suite_data_version BIGINT NOT NULL DEFAULT 0
                    )
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    COMMENT ON TABLE structure_suite_counter IS
                    'Stocke un compteur suite_data_version indépendant pour chaque structure.'
                """).executeUpdate();
        log.debug("Sync server: table structure_suite_counter OK");
    }

    // Creates the global version sequence, makes sure its cache is 1, then raises it to the
    // largest suite_data_version found in the counter table and in each public table that has that
    // column, leaving out tables matched by the sync_ pattern. setval with true makes the next
    // nextval return that maximum plus one: with a table maximum of 120 and a sequence at 80, the
    // next version is 121. A sequence already past the maximum is not moved back.
    private void createVersionSequence() {
        entityManager.createNativeQuery("""
                CREATE SEQUENCE IF NOT EXISTS suite_data_version_seq AS BIGINT MINVALUE 1 CACHE 1
                """).executeUpdate();

        // CREATE SEQUENCE IF NOT EXISTS leaves an existing sequence as it was, so its cache is
        // read back from pg_sequence for the sequence in schema public.
        Number cache = (Number) entityManager.createNativeQuery("""
                SELECT s.seqcache
                FROM pg_sequence s
                JOIN pg_class c ON c.oid = s.seqrelid
                JOIN pg_namespace n ON n.oid = c.relnamespace
                WHERE n.nspname = 'public' AND c.relname = 'suite_data_version_seq'
                """).getSingleResult();
        // Sets CACHE 1 again if the sequence was created earlier with another cache. With a larger
        // cache each session takes values in blocks, so values from different sessions would not
        // follow the order in which they are drawn.
        if (cache == null || cache.longValue() != 1L) {
            entityManager.createNativeQuery("ALTER SEQUENCE suite_data_version_seq CACHE 1").executeUpdate();
        }

        // Recaler la séquence au-dessus du maximum existant dans les tables versionnées.
        entityManager.createNativeQuery("""
                    DO $$
                    DECLARE
                        v_max BIGINT := 0;
                        v_table_max BIGINT;
                        v_seq_last BIGINT;
                        r RECORD;
                    BEGIN
                        SELECT COALESCE(MAX(suite_data_version), 0)::BIGINT
                          INTO v_table_max
                          FROM structure_suite_counter;
                        IF COALESCE(v_table_max, 0) > v_max THEN
                            v_max := v_table_max;
                        END IF;

                        FOR r IN
                            SELECT table_schema, table_name
                            FROM information_schema.columns
                            WHERE table_schema = 'public'
                              AND column_name = 'suite_data_version'
                              AND table_name NOT LIKE 'sync_%%'
                              AND table_name <> 'structure_suite_counter'
                        LOOP
                            EXECUTE format(
                                'SELECT COALESCE(MAX(suite_data_version), 0)::BIGINT FROM %I.%I',
                                r.table_schema,
                                r.table_name
                            )
                            INTO v_table_max;

                            IF COALESCE(v_table_max, 0) > v_max THEN
                                v_max := v_table_max;
                            END IF;
                        END LOOP;

                        SELECT last_value INTO v_seq_last FROM suite_data_version_seq;
                        IF v_max > v_seq_last THEN
                            PERFORM setval('suite_data_version_seq', v_max, true);
                        END IF;
                    END $$;
                """).executeUpdate();
        log.debug("Sync server: séquence suite_data_version_seq OK");
    }

    // The zero-argument form is dropped first, because CREATE OR REPLACE with a UUID parameter
    // makes a separate overload rather than replacing it. The structure id is accepted, but every
    // call draws from the one global sequence, so versions rise across all structures together.
    private void createGetNextVersionFunction() {
        entityManager.createNativeQuery("DROP FUNCTION IF EXISTS get_next_suite_data_version()").executeUpdate();
        entityManager.createNativeQuery("""
                    CREATE OR REPLACE FUNCTION get_next_suite_data_version(p_structure_id UUID)
                    RETURNS BIGINT
                    LANGUAGE plpgsql
                    AS $$
                    BEGIN
                        RETURN nextval('suite_data_version_seq');
                    END;
                    $$
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    COMMENT ON FUNCTION get_next_suite_data_version(UUID) IS
                    'Alloue un suite_data_version global via la séquence (lock-free).'
                """).executeUpdate();
        log.debug("Sync server: fonction get_next_suite_data_version OK");
    }

    private void createGetNextVersionBatchFunction() {
        // Draws until it holds p_count consecutive values and returns one less than the first. For
        // example, with p_count 3 and values 10, 11 and 12, it returns 9. A single draw by another
        // session in between breaks the run, which then restarts from the value just drawn: a run
        // of consecutive values drawn here is this session's alone. Batch calls wait for each
        // other on a transaction-level advisory lock, released at commit or rollback, so that two
        // of them do not keep breaking each other's run. With p_count 1 or less, only one value is
        // drawn.
        entityManager.createNativeQuery("""
                    CREATE OR REPLACE FUNCTION get_next_suite_data_version_batch(p_structure_id UUID, p_count INT)
                    RETURNS BIGINT
                    LANGUAGE plpgsql
                    AS $$
                    DECLARE
                        v_first BIGINT;
                        v_last  BIGINT;
                        v_next  BIGINT;
                    BEGIN
                        PERFORM pg_advisory_xact_lock(20240004);
                        v_first := nextval('suite_data_version_seq');
                        v_last := v_first;
                        WHILE v_last - v_first + 1 < p_count LOOP
                            v_next := nextval('suite_data_version_seq');
                            IF v_next <> v_last + 1 THEN
                                v_first := v_next;
                            END IF;
                            v_last := v_next;
                        END LOOP;
                        RETURN v_first - 1;
                    END;
                    $$
                """).executeUpdate();
        log.debug("Sync server: fonction get_next_suite_data_version_batch OK");
    }

    // Rows in tables matched by the sync_ pattern pass through untouched, as do writes made with
    // app.sync_apply set to 'true' or with application_name sync_worker, flutter_fdw_sync or
    // sync_manual, so rows applied by sync keep the version they carry. The structure table is
    // keyed by its own id and other tables by structure_id; a table with neither returns NEW
    // without a version.
    private void createUpdateVersionTriggerFunction() {
        // An INSERT always takes a new version. An UPDATE compares each column as text, skipping
        // suite_data_version, update_at, create_at, local_change and modified_by_device_id, and
        // stops at the first difference. Only then does it take a new version; otherwise it puts
        // back OLD's version, overwriting whatever the statement set. For example, an update that
        // only touches update_at on a row at version 42 leaves it at 42.
        entityManager.createNativeQuery("""
                    CREATE OR REPLACE FUNCTION update_suite_data_version()
                    RETURNS TRIGGER
                    LANGUAGE plpgsql
                    AS $$
                    DECLARE
                        v_sync_apply       TEXT;
                        v_application_name TEXT;
                        col_name           TEXT;
                        old_value          TEXT;
                        new_value          TEXT;
                        has_changes        BOOLEAN := false;
                        structureKey       UUID;
                    BEGIN
                        IF TG_TABLE_NAME LIKE 'sync_%' THEN
                            RETURN COALESCE(NEW, OLD);
                        END IF;

                        v_sync_apply       := current_setting('app.sync_apply', true);
                        v_application_name := current_setting('application_name', true);

                        IF v_sync_apply = 'true'
                           OR v_application_name IN ('sync_worker', 'flutter_fdw_sync', 'sync_manual') THEN
                            RETURN COALESCE(NEW, OLD);
                        END IF;

                        IF TG_TABLE_NAME = 'structure' THEN
                            structureKey := NEW.id;
                        ELSIF EXISTS (
                            SELECT 1 FROM information_schema.columns
                            WHERE table_name  = TG_TABLE_NAME
                              AND column_name = 'structure_id'
                        ) THEN
                            structureKey := NEW.structure_id;
                        ELSE
                            RETURN NEW;
                        END IF;

                        IF TG_OP = 'INSERT' THEN
                            NEW.suite_data_version := get_next_suite_data_version(structureKey);
                            RETURN NEW;
                        END IF;

                        IF TG_OP = 'UPDATE' THEN
                            FOR col_name IN
                                SELECT column_name
                                FROM information_schema.columns
                                WHERE table_schema = TG_TABLE_SCHEMA
                                  AND table_name   = TG_TABLE_NAME
                                  AND column_name NOT IN (
                                      'suite_data_version', 'update_at',
                                      'create_at', 'local_change', 'modified_by_device_id'
                                  )
                            LOOP
                                EXECUTE format('SELECT ($1).%I::TEXT', col_name)
                                    INTO old_value USING OLD;
                                EXECUTE format('SELECT ($1).%I::TEXT', col_name)
                                    INTO new_value USING NEW;

                                IF old_value IS DISTINCT FROM new_value THEN
                                    has_changes := true;
                                    EXIT;
                                END IF;
                            END LOOP;

                            IF has_changes THEN
                                NEW.suite_data_version := get_next_suite_data_version(structureKey);
                            ELSE
                                NEW.suite_data_version := OLD.suite_data_version;
                            END IF;

                            RETURN NEW;
                        END IF;

                        RETURN COALESCE(NEW, OLD);
                    END;
                    $$
                """).executeUpdate();
        entityManager.createNativeQuery("""
                    COMMENT ON FUNCTION update_suite_data_version() IS
                    'Détecte les changements réels et incrémente suite_data_version par structure.'
                """).executeUpdate();
        log.debug("Sync server: fonction update_suite_data_version OK");
    }

    // Reconciles triggers in two passes. The first drops trg_update_suite_data_version_<table>
    // from public tables that have structure_id but no suite_data_version, and from structure if
    // it lacks that column, since the trigger function assigns NEW.suite_data_version and would
    // fail there. The second drops and recreates the trigger on structure and on each public table
    // with both columns, so reruns leave one trigger per table and newly added tables are picked
    // up. Tables matched by the sync_ pattern and structure_suite_counter are left out of both
    // passes.
    private void createTriggers() {
        entityManager.createNativeQuery("""
                    DO $$
                    DECLARE
                        r            RECORD;
                        trigger_name TEXT;
                    BEGIN
                        -- Retirer les triggers sur les tables sans suite_data_version (ex. support_ticket)
                        FOR r IN (
                            SELECT 'public' AS table_schema, 'structure' AS table_name
                            WHERE NOT EXISTS (
                                SELECT 1 FROM information_schema.columns
                                WHERE table_schema = 'public'
                                  AND table_name   = 'structure'
                                  AND column_name  = 'suite_data_version'
                            )
                            UNION
                            SELECT c.table_schema, c.table_name
                            FROM information_schema.columns c
                            WHERE c.column_name  = 'structure_id'
                              AND c.table_schema = 'public'
                              AND c.table_name NOT LIKE 'sync_%'
                              AND c.table_name <> 'structure_suite_counter'
                              AND NOT EXISTS (
                                  SELECT 1 FROM information_schema.columns v
                                  WHERE v.table_schema = c.table_schema
                                    AND v.table_name   = c.table_name
                                    AND v.column_name  = 'suite_data_version'
                              )
                        )
                        LOOP
                            trigger_name := 'trg_update_suite_data_version_' || r.table_name;
                            EXECUTE format(
                                'DROP TRIGGER IF EXISTS %I ON %I.%I',
                                trigger_name, r.table_schema, r.table_name
                            );
                            RAISE NOTICE 'Trigger supprimé (sans suite_data_version): %.%',
                                r.table_schema, r.table_name;
                        END LOOP;

                        -- Créer les triggers uniquement sur les tables avec suite_data_version
                        FOR r IN (
                            SELECT 'public' AS table_schema, 'structure' AS table_name
                            WHERE EXISTS (
                                SELECT 1 FROM information_schema.columns
                                WHERE table_schema = 'public'
                                  AND table_name   = 'structure'
                                  AND column_name  = 'suite_data_version'
                            )
                            UNION
                            SELECT c.table_schema, c.table_name
                            FROM information_schema.columns c
                            WHERE c.column_name  = 'structure_id'
                              AND c.table_schema = 'public'
                              AND c.table_name NOT LIKE 'sync_%'
                              AND c.table_name <> 'structure_suite_counter'
                              AND EXISTS (
                                  SELECT 1 FROM information_schema.columns v
                                  WHERE v.table_schema = c.table_schema
                                    AND v.table_name   = c.table_name
                                    AND v.column_name  = 'suite_data_version'
                              )
                        )
                        LOOP
                            trigger_name := 'trg_update_suite_data_version_' || r.table_name;

                            EXECUTE format(
                                'DROP TRIGGER IF EXISTS %I ON %I.%I',
                                trigger_name, r.table_schema, r.table_name
                            );

                            EXECUTE format(
                                'CREATE TRIGGER %I
                                 BEFORE INSERT OR UPDATE
                                 ON %I.%I
                                 FOR EACH ROW
                                 EXECUTE FUNCTION update_suite_data_version()',
                                trigger_name, r.table_schema, r.table_name
                            );

                            RAISE NOTICE 'Trigger créé: %.%.%',
                                trigger_name, r.table_schema, r.table_name;
                        END LOOP;
                    END $$
                """).executeUpdate();
        log.debug("Sync server: triggers update_suite_data_version OK");
    }

    // Widens each integer suite_data_version column in public to BIGINT; converted columns drop
    // out of the query, so later runs do nothing. Changing a column's type takes an exclusive lock
    // on the table, which is where the 30-second lock timeout and the retries in runStep can come
    // into play.
    private void migrateSuiteDataVersionToBigint() {
        entityManager.createNativeQuery("""
                    DO $$
                    DECLARE
                        r RECORD;
                    BEGIN
                        FOR r IN
                            SELECT table_name
                            FROM information_schema.columns
                            WHERE column_name = 'suite_data_version'
                              AND data_type   = 'integer'
                              AND table_schema = 'public'
                        LOOP
                            EXECUTE format(
                                'ALTER TABLE %I ALTER COLUMN suite_data_version TYPE BIGINT',
                                r.table_name
                            );
                            RAISE NOTICE 'suite_data_version migré vers BIGINT : %', r.table_name;
                        END LOOP;
                    END $$
                """).executeUpdate();
        log.debug("Sync server: migration BIGINT OK");
    }

    // Adds a nullable UUID modified_by_device_id to each public table that has suite_data_version
    // and lacks it. The trigger function leaves this column out of its change check, so an update
    // that only sets it keeps the row's version.
    private void addModifiedByDeviceIdIfAbsent() {
        entityManager.createNativeQuery("""
                    DO $$
                    DECLARE
                        r RECORD;
                    BEGIN
                        FOR r IN
                            SELECT DISTINCT table_name
                            FROM information_schema.columns
                            WHERE column_name  = 'suite_data_version'
                              AND table_schema = 'public'
                        LOOP
                            IF NOT EXISTS (
                                SELECT 1
                                FROM information_schema.columns
                                WHERE table_schema = 'public'
                                  AND table_name   = r.table_name
                                  AND column_name  = 'modified_by_device_id'
                            ) THEN
                                EXECUTE format(
                                    'ALTER TABLE %I ADD COLUMN modified_by_device_id UUID',
                                    r.table_name
                                );
                                RAISE NOTICE 'modified_by_device_id ajouté : %', r.table_name;
                            END IF;
                        END LOOP;
                    END $$
                """).executeUpdate();
        log.debug("Sync server: modified_by_device_id OK");
    }

    // For each public table with suite_data_version, creates an index on that column, named
    // idx_<table>_suite_data_version. If the table also has update_at, it creates a second index
    // on update_at, named idx_<table>_update_at. IF NOT EXISTS goes by name only, so an existing
    // index of that name is kept as it is.
    private void createSyncIndexes() {
        entityManager.createNativeQuery("""
                    DO $$
                    DECLARE
                        r RECORD;
                    BEGIN
                        FOR r IN
                            SELECT DISTINCT table_name
                            FROM information_schema.columns
                            WHERE column_name  = 'suite_data_version'
                              AND table_schema = 'public'
                        LOOP
                            EXECUTE format(
                                'CREATE INDEX IF NOT EXISTS %I ON %I(suite_data_version)',
                                'idx_' || r.table_name || '_suite_data_version', r.table_name
                            );

                            IF EXISTS (
                                SELECT 1 FROM information_schema.columns
                                WHERE table_name  = r.table_name
                                  AND column_name = 'update_at'
                            ) THEN
                                EXECUTE format(
                                    'CREATE INDEX IF NOT EXISTS %I ON %I(update_at)',
                                    'idx_' || r.table_name || '_update_at', r.table_name
                                );
                            END IF;
                        END LOOP;
                    END $$
                """).executeUpdate();
        log.debug("Sync server: index sync OK");
    }

    /**
     * Tables pour l'historique / résumés de synchronisation.
     */
    private void createSyncHistoriqueTables() {
        // sync_historique holds one row per structure, and sync_conflict_log gets one row per
        // entry with a BIGSERIAL id. Their names match the sync_ pattern, so the version triggers
        // and the sequence recalibration skip them.
        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS sync_historique (
                        structure_id           UUID PRIMARY KEY,
                        last_success_pull_at   TIMESTAMPTZ,
                        last_success_push_at   TIMESTAMPTZ,
                        total_changes          BIGINT NOT NULL DEFAULT 0,
                        last_version           BIGINT NOT NULL DEFAULT 0,
                        updated_at             TIMESTAMPTZ NOT NULL DEFAULT NOW()
                    )
                """).executeUpdate();

        entityManager.createNativeQuery("""
                    CREATE TABLE IF NOT EXISTS sync_conflict_log (
                        id            BIGSERIAL PRIMARY KEY,
                        structure_id  UUID NOT NULL,
                        device_id     UUID,
                        table_name    TEXT,
                        row_id        TEXT,
                        error_code    TEXT,
                        created_at    TIMESTAMPTZ NOT NULL DEFAULT NOW()
                    )
                """).executeUpdate();

        // CREATE TABLE IF NOT EXISTS keeps an older sync_conflict_log as it was, so error_code is
        // converted to TEXT here; on a column that is already TEXT this changes nothing.
        entityManager.createNativeQuery("ALTER TABLE sync_conflict_log ALTER COLUMN error_code TYPE TEXT")
                .executeUpdate();

        // Serves reads of one structure's log entries, newest first.
        entityManager.createNativeQuery("CREATE INDEX IF NOT EXISTS idx_sync_conflict_log_structure_created ON sync_conflict_log (structure_id, created_at DESC)")
                .executeUpdate();
        log.debug("Sync server: tables sync_historique / sync_conflict_log OK");
    }
}
