/*
 * Moves historique_approv rows from the source database into the target repository. migrate
 * derives a WHERE fragment from the scope and builds the base SELECT from it. It then lets
 * MigrationPhaseSupport read that query page by page, map each row with
 * HistoriqueApprovSourceMapper and upsert it keyed by HistoriqueApprov::getId. Errors gathered
 * along the way are returned in the result named historique_approv.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.HistoriqueApprovSourceMapper;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Created by Spring only when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class HistoriqueApprovMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final HistoriqueApprovRepository repository;
    private final MigrationProperties migrationProperties;

    public HistoriqueApprovMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, HistoriqueApprovRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 170 places this phase just above historique_prix, whose order value is 160.
        return 170;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("historique_approv");
        // The scope fragment and its bind values stay paired so that placeholders and arguments
        // line up.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The helper appends a cursor condition, ORDER BY and LIMIT to this base query.
        String sql = "SELECT * FROM historique_approv WHERE " + w.sql();
        // Rows the helper cannot upsert are listed in result, and the remaining rows continue.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                HistoriqueApprovSourceMapper::map,
                repository, HistoriqueApprov::getId, migrationProperties, result);
        return result;
    }
}
