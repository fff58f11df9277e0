/*
 * Copies rows of the fourniseur source table into the target store. migrate builds a SELECT
 * filtered by the scope and hands it to MigrationPhaseSupport.migrateRows with the row mapper, the
 * repository and the id getter. It then returns the result object that the helper has filled with
 * errors. No state is kept between calls beyond the three injected collaborators.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.FourniseurSourceMapper;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.repositories.FourniseurRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean only when migration.tool.enabled equals "true", so the phase does not
 * exist otherwise.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class FourniseurMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final FourniseurRepository repository;
    private final MigrationProperties migrationProperties;

    public FourniseurMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, FourniseurRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 100 is the lowest order value among the phases shown here.
        return 100;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("fourniseur");
        // The scope becomes a SQL fragment plus its bind values, which travel separately as query
        // parameters.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The text stops after the filter because the helper appends its own cursor condition,
        // ORDER BY and LIMIT.
        String sql = "SELECT * FROM fourniseur WHERE " + w.sql();
        // Upsert failures and source read errors are recorded in result rather than thrown.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                FourniseurSourceMapper::map,
                repository, Fourniseur::getId, migrationProperties, result);
        return result;
    }
}
