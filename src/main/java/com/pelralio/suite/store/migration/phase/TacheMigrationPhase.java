/*
 * Migrates tache rows from the source database for one scope. migrate builds a SELECT on tache
 * filtered by MigrationSql.whereApiObjetOrStructure(scope). It then hands the query, its bind
 * arguments, TacheSourceMapper::map, the repository and Tache::getId to
 * MigrationPhaseSupport.migrateRows, which records its outcome in the returned result.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.TacheSourceMapper;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.repositories.TacheRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when migration.tool.enabled equals "true"; with any other value this phase
 * is never created as a MigrationPhaseStep.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class TacheMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final TacheRepository repository;
    private final MigrationProperties migrationProperties;

    public TacheMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            TacheRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // This rank places tache between transaction (240) and compta_type_journal_config (350)
        // among the phases shown.
        return 295;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("tache");
        MigrationSql.SqlBind bind = MigrationSql.whereApiObjetOrStructure(scope);
        // The scope helper returns only the predicate, so bind.args() must travel with this exact
        // string for its parameters to line up.
        String sql = "SELECT * FROM tache WHERE " + bind.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                bind.args(),
                TacheSourceMapper::map,
                repository,
                Tache::getId,
                migrationProperties,
                result);
        return result;
    }
}
