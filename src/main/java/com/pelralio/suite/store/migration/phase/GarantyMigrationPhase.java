/*
 * Copies rows of the garanty source table into the target store through the shared paging helper.
 * The scope supplies a filtered SELECT, GarantySourceMapper turns each source row into a Garanty,
 * and Garanty::getId gives both the upsert key and the paging cursor. The returned result holds
 * every error collected while reading and writing.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.GarantySourceMapper;
import com.pelralio.suite.store.models.Garanty;
import com.pelralio.suite.store.repositories.GarantyRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class GarantyMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final GarantyRepository repository;
    private final MigrationProperties migrationProperties;

    public GarantyMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, GarantyRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 120 is the second lowest order value among the phases shown here, after fourniseur at
        // 100.
        return 120;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("garanty");
        // Filter values come back apart from the SQL text and are bound as parameters, not
        // concatenated.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // ORDER BY and LIMIT are left out on purpose; the helper adds them on every page.
        String sql = "SELECT * FROM garanty WHERE " + w.sql();
        // The helper pages on the id column because this call passes no paging column.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                GarantySourceMapper::map,
                repository, Garanty::getId, migrationProperties, result);
        return result;
    }
}
