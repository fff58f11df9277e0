/*
 * Copies historique_prix rows from the source database into the target repository. A scope-based
 * WHERE fragment is attached to a SELECT, and MigrationPhaseSupport pages through it. Each row is
 * mapped with HistoriquePrixSourceMapper and upserted by its getId value. The phase name given to
 * the result also labels the helper's log lines for this run.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.HistoriquePrixSourceMapper;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.repositories.HistoriquePrixRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Exists as a bean only when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class HistoriquePrixMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final HistoriquePrixRepository repository;
    private final MigrationProperties migrationProperties;

    public HistoriquePrixMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, HistoriquePrixRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 160 is just below historique_approv's 170 among the shown phases.
        return 160;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("historique_prix");
        // Bind values are kept apart from the SQL text and passed with it to the helper.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The query is left open at the end so the helper can add the keyset condition, ordering
        // and limit.
        String sql = "SELECT * FROM historique_prix WHERE " + w.sql();
        // Without a paging column argument, the helper sorts and pages on id.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                HistoriquePrixSourceMapper::map,
                repository, HistoriquePrix::getId, migrationProperties, result);
        return result;
    }
}
