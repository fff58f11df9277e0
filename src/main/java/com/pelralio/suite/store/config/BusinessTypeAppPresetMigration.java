/*
 * When the application is ready, this creates the business_type_app_preset table if it is absent
 * and seeds a default app pack for each business type. It then gives every subscription with no
 * plug-in keys the full app list, and finally records the run in the app_startup_migration ledger.
 * An AtomicBoolean limits the run to once per process. Each step is repeat-safe on its own:
 * seeding skips types that already have rows, and the backfill skips subscriptions that already
 * have keys. The ledger row is only written here; this class never reads it to decide whether to
 * run. A failure in the first three steps aborts with IllegalStateException, while ledger problems
 * are only logged.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.BusinessTypeAppPreset;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.BusinessTypeAppPresetRepository;
import com.pelralio.suite.store.services.BusinessTypeAppPresetService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class BusinessTypeAppPresetMigration {

    /**
     * Ledger key. Together with the structure id taken from AbonnementRoleKeysMigration, it
     * identifies this migration's row in app_startup_migration.
     */
    private static final String MIGRATION_KEY = "business_type_app_preset_v1";

    private final DataSource dataSource;
    private final BusinessTypeAppPresetRepository presetRepository;
    private final AbonnementRepository abonnementRepository;

    /**
     * Set on the first ready event. Later events in the same process return at once, even when the
     * first run failed.
     */
    private final AtomicBoolean ran = new AtomicBoolean(false);

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        log.info("BusinessTypeAppPresetMigration: démarrage");
        try {
            ensureTable();
            seedPresets();
            backfillEmptyPlugInsKeys();
            markMigrationDone();
            log.info("BusinessTypeAppPresetMigration: terminé");
        } catch (Exception e) {
            // Rethrown unchecked, so the failure propagates out of the event listener instead of
            // being lost.
            throw new IllegalStateException("BusinessTypeAppPresetMigration failed", e);
        }
    }

    /**
     * The composite primary key allows one row per type and app, and sort_order keeps the pack
     * position. IF NOT EXISTS makes both statements safe to repeat on every start.
     */
    private void ensureTable() throws Exception {
        try (Connection c = dataSource.getConnection();
             Statement st = c.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS business_type_app_preset (
                        business_type_id VARCHAR(50) NOT NULL,
                        app_key VARCHAR(64) NOT NULL,
                        sort_order INT NOT NULL DEFAULT 0,
                        PRIMARY KEY (business_type_id, app_key)
                    )
                    """);
            st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_bt_app_preset_type
                    ON business_type_app_preset (business_type_id)
                    """);
        }
    }

    /**
     * The existence check is per type. A type that already has any preset row is left as it is,
     * even if its pack has changed; types added to the matrix are still seeded on a later start.
     */
    private void seedPresets() {
        Map<String, List<String>> packs = buildPackMatrix();
        for (var entry : packs.entrySet()) {
            String typeId = entry.getKey();
            if (presetRepository.existsByBusinessTypeId(typeId)) {
                continue;
            }
            // sortOrder follows the pack list order from 0, so a pack of three apps gets orders 0,
            // 1 and 2.
            int order = 0;
            List<BusinessTypeAppPreset> rows = new ArrayList<>();
            for (String appKey : entry.getValue()) {
                rows.add(BusinessTypeAppPreset.builder()
                        .businessTypeId(typeId)
                        .appKey(appKey)
                        .sortOrder(order++)
                        .build());
            }
            presetRepository.saveAll(rows);
            log.info("BusinessTypeAppPresetMigration: seed {} → {} apps", typeId, rows.size());
        }
    }

    /**
     * Loads every subscription into memory and saves the changed ones one at a time. A null key
     * list and an empty one are both treated as unset.
     */
    private void backfillEmptyPlugInsKeys() {
        List<String> allApps = AppKey.allNames();
        List<Abonnement> all = abonnementRepository.findAll();
        int updated = 0;
        for (Abonnement abo : all) {
            List<String> keys = abo.getPlugInsKeys();
            if (keys != null && !keys.isEmpty()) {
                continue;
            }
            // Each subscription gets its own copy, so no entity holds the list returned by
            // AppKey.allNames().
            abo.setPlugInsKeys(new ArrayList<>(allApps));
            abonnementRepository.save(abo);
            updated++;
        }
        if (updated > 0) {
            log.info("BusinessTypeAppPresetMigration: backfill plugInsKeys sur {} abonnements", updated);
        }
    }

    /**
     * Returns quietly when the ledger table does not exist. It looks for an existing row before
     * inserting, so repeated starts add no duplicate.
     */
    private void markMigrationDone() throws Exception {
        try (Connection c = dataSource.getConnection()) {
            if (!tableExists(c, "app_startup_migration")) {
                return;
            }
            try (PreparedStatement check = c.prepareStatement(
                    "SELECT 1 FROM app_startup_migration WHERE migration_key = ? AND structure_id = ? LIMIT 1")) {
                check.setString(1, MIGRATION_KEY);
                check.setString(2, AbonnementRoleKeysMigration.LEDGER_STRUCTURE_ID);
                try (ResultSet rs = check.executeQuery()) {
                    if (rs.next()) {
                        return;
                    }
                }
            }
            // gen_random_uuid() and the ::text cast are PostgreSQL syntax. suite_data_version
            // starts at 0.
            try (PreparedStatement ins = c.prepareStatement("""
                    INSERT INTO app_startup_migration (
                        id, migration_key, structure_id, executed_at, note, create_at, update_at, suite_data_version
                    )
                    VALUES (gen_random_uuid()::text, ?, ?, NOW(), ?, NOW(), NOW(), 0)
                    """)) {
                ins.setString(1, MIGRATION_KEY);
                ins.setString(2, AbonnementRoleKeysMigration.LEDGER_STRUCTURE_ID);
                ins.setString(3, "business_type_app_preset + plugInsKeys backfill");
                ins.executeUpdate();
            }
        } catch (Exception e) {
            // Any ledger failure is logged and swallowed, including failure to get the connection.
            // The preset and backfill work is already saved at this point.
            log.warn("BusinessTypeAppPresetMigration: ledger skip: {}", e.getMessage());
        }
    }

    private boolean tableExists(Connection c, String table) throws Exception {
        // Searches every catalog and schema for a plain table with this name; any match counts as
        // existing.
        try (ResultSet rs = c.getMetaData().getTables(null, null, table, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /**
     * Maps each business type id to one of four packs from BusinessTypeAppPresetService. The
     * LinkedHashMap keeps seeding and logging in declaration order. Types in the same group share
     * one list instance, which is only read here.
     */
    private static Map<String, List<String>> buildPackMatrix() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        List<String> commerce = BusinessTypeAppPresetService.defaultCommercePack();
        for (String id : List.of("boutique", "magasin", "alimentation", "supermarche", "quincaillerie",
                "shopping", "boucherie", "librairie", "materielElectro", "pharmacie", "autre")) {
            map.put(id, commerce);
        }
        List<String> services = BusinessTypeAppPresetService.defaultServicesPack();
        for (String id : List.of("service", "pressing", "transport", "garage")) {
            map.put(id, services);
        }
        List<String> rdv = BusinessTypeAppPresetService.defaultRdvPack();
        for (String id : List.of("coiffeur", "santePrive", "salleSport")) {
            map.put(id, rdv);
        }
        List<String> resto = BusinessTypeAppPresetService.defaultRestaurationPack();
        for (String id : List.of("restaurant", "boulangerie", "bar", "hotel")) {
            map.put(id, resto);
        }
        return map;
    }
}
