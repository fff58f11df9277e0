/*
 * Runs a one-off PostgreSQL schema migration at startup under the dev, prod and migration
 * profiles. The outer bean's post-construct hook calls the nested runner bean, which executes one
 * anonymous DO block inside a Spring transaction. The block creates the sync_metadata table and
 * its indexes. It then walks each public table that has a suite_data_version column, adds the
 * local_change and modified_by_device_id columns and widens suite_data_version to BIGINT where
 * needed. Every step checks the catalogue first or uses IF NOT EXISTS, so running it again on an
 * already migrated database changes nothing.
 */
package com.pelralio.suite.store.services;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Outside these three profiles this bean is not created, so the migration is never triggered.
 */
@Profile({"dev", "prod", "migration"})
@Component
public class SyncManualMigration {

    @PersistenceContext
    private EntityManager entityManager;
    
    // Constructor injection means the runner is a fully built Spring bean before init runs.
    private final SyncManualMigrationRunner runner;
    
    public SyncManualMigration(SyncManualMigrationRunner runner) {
        this.runner = runner;
    }
    
    // Calling through the separate runner bean lets Spring's transaction proxy wrap runMigration.
    // A call to a @Transactional method on this same instance would bypass the proxy and run
    // without a transaction.
    @PostConstruct
    public void init() {
        runner.runMigration();
    }
    
    @Component
    public static class SyncManualMigrationRunner {
        
        @PersistenceContext
        private EntityManager entityManager;
        
        /**
         * A runtime exception leaving this method rolls back the whole block together, DDL
         * included, because PostgreSQL runs DDL inside transactions.
         */
        @Transactional
        public void runMigration() {
            System.err.println("🚀 Starting Sync Manual Migration...");
        
        // Only tables that already carry suite_data_version are touched, and names matching the
        // sync_ pattern, such as sync_metadata, are skipped. The partial index on local_change is
        // created in the same pass that adds the column, and for a table named client it would be
        // named idx_client_local_change. Table and index names go through format's %I, which
        // quotes them as identifiers. The type change runs only when information_schema reports
        // data_type 'integer', so a column already of another type is left alone.
        String migrationQuery = """
            DO $$
            DECLARE
                r RECORD;
                col_exists BOOLEAN;
                current_data_type TEXT;
            BEGIN
                -- Verrou consultatif de transaction : sérialise la migration entre instances
                -- (libéré automatiquement en fin de transaction)
                PERFORM pg_advisory_xact_lock(20240001);

                -- =======================================================
                -- TABLE: sync_metadata
                -- =======================================================
                CREATE TABLE IF NOT EXISTS sync_metadata (
                    id TEXT PRIMARY KEY,
                    device_id TEXT NOT NULL,
                    structure_id UUID,
                    last_suite_data_version_pulled BIGINT NOT NULL DEFAULT 0,
                    create_at TIMESTAMPTZ NOT NULL DEFAULT now(),
                    update_at TIMESTAMPTZ NOT NULL DEFAULT now()
                );
                
                CREATE INDEX IF NOT EXISTS idx_sync_metadata_device_id ON sync_metadata(device_id);
                
                IF NOT EXISTS (
                    SELECT 1 FROM information_schema.columns
                    WHERE table_schema = 'public' AND table_name = 'sync_metadata' AND column_name = 'structure_id'
                ) THEN
                    ALTER TABLE sync_metadata ADD COLUMN structure_id UUID;
                END IF;
                
                CREATE INDEX IF NOT EXISTS idx_sync_metadata_structure_id ON sync_metadata(structure_id);
                
                RAISE NOTICE '✅ Table sync_metadata créée ou déjà existante';
                
                -- =======================================================
                -- AJOUT DES COLONNES AUX TABLES MÉTIER
                -- =======================================================
                FOR r IN 
                    SELECT DISTINCT table_name 
                    FROM information_schema.columns 
                    WHERE column_name = 'suite_data_version' 
                      AND table_schema = 'public'
                      AND table_name NOT LIKE 'sync_%%'
                LOOP
                    -- Ajouter local_change
                    SELECT EXISTS (
                        SELECT 1 
                        FROM information_schema.columns 
                        WHERE table_schema = 'public' 
                          AND table_name = r.table_name 
                          AND column_name = 'local_change'
                    ) INTO col_exists;
                    
                    IF NOT col_exists THEN
                        RAISE NOTICE '➕ Adding local_change to: %', r.table_name;
                        EXECUTE format('ALTER TABLE %I ADD COLUMN local_change BOOLEAN NOT NULL DEFAULT false', r.table_name);
                        EXECUTE format('CREATE INDEX IF NOT EXISTS %I ON %I(local_change) WHERE local_change = true', 'idx_' || r.table_name || '_local_change', r.table_name);
                        RAISE NOTICE '✅ local_change added to: %', r.table_name;
                    END IF;
                    
                    -- Ajouter modified_by_device_id
                    SELECT EXISTS (
                        SELECT 1 
                        FROM information_schema.columns 
                        WHERE table_schema = 'public' 
                          AND table_name = r.table_name 
                          AND column_name = 'modified_by_device_id'
                    ) INTO col_exists;
                    
                    IF NOT col_exists THEN
                        RAISE NOTICE '➕ Adding modified_by_device_id to: %', r.table_name;
                        EXECUTE format('ALTER TABLE %I ADD COLUMN modified_by_device_id TEXT', r.table_name);
                        RAISE NOTICE '✅ modified_by_device_id added to: %', r.table_name;
                    END IF;
                    
                    -- Migrer suite_data_version vers BIGINT si nécessaire
                    SELECT data_type INTO current_data_type
                    FROM information_schema.columns 
                    WHERE table_schema = 'public' 
                      AND table_name = r.table_name 
                      AND column_name = 'suite_data_version';
                    
                    IF current_data_type = 'integer' THEN
                        RAISE NOTICE '🔄 Migrating suite_data_version to BIGINT for: %', r.table_name;
                        EXECUTE format('ALTER TABLE %I ALTER COLUMN suite_data_version TYPE BIGINT', r.table_name);
                        RAISE NOTICE '✅ suite_data_version migrated to BIGINT for: %', r.table_name;
                    END IF;
                    
                END LOOP;
                
                RAISE NOTICE '🎉 Migration complète terminée avec succès';
                
            END $$
        """;

            // A failure is printed and rethrown. The rethrow rolls back the transaction and,
            // because it comes from the post-construct call, aborts creation of the outer bean and
            // with it application startup.
            try {
                System.err.println("Executing migration query...");
                // executeUpdate is used because the DO block returns no result set. The RAISE
                // NOTICE messages are not read back here, so only the System.err lines report
                // progress in the application output.
                entityManager.createNativeQuery(migrationQuery).executeUpdate();
                entityManager.flush();
                System.err.println("✅ Sync Manual Migration completed successfully");
            } catch (Exception e) {
                System.err.println("❌ Error executing migration: " + e.getMessage());
                e.printStackTrace();
                throw e;
            }
        }
    }
}
