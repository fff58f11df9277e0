/*
 * Moves pannier rows from the source database into the target repository. A SELECT filtered by the
 * scope goes to MigrationPhaseSupport. The helper pages through it by id, maps each row with
 * PannierSourceMapper and upserts it keyed by Pannier::getId. The result named pannier comes back
 * holding the errors met while reading and writing.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.PannierSourceMapper;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.repositories.PannierRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * This bean is registered only when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class PannierMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final PannierRepository repository;
    private final MigrationProperties migrationProperties;

    public PannierMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, PannierRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 285 sits between payment_history (280) and pannier_equipement (290) among the shown
        // phases.
        return 285;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("pannier");
        // The filter and its bound values are produced together from the scope.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // No ordering or limit here, because the helper adds both on each page.
        String sql = "SELECT * FROM pannier WHERE " + w.sql();
        // The helper records source read and upsert failures in result instead of throwing them.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                PannierSourceMapper::map,
                repository, Pannier::getId, migrationProperties, result);
        return result;
    }
}
