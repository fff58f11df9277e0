/*
 * Copies fond_caisse rows from the source database through FondCaisseRepository, and exists only
 * when migration.tool.enabled is "true". migrate selects all columns of the source rows that pass
 * the scope condition. It then hands them to MigrationPhaseSupport.migrateRows with
 * FondCaisseSourceMapper::map to convert them, FondCaisse::getId to identify them and the
 * repository to store them. A MigrationPhaseResult labelled "fond_caisse" collects the outcome.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.FondCaisseSourceMapper;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.repositories.FondCaisseRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des fond_caisse.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class FondCaisseMigrationPhase implements MigrationPhaseStep {

    /**
     * Source accessor, used only to obtain the JdbcTemplate for the SELECT.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final FondCaisseRepository repository;
    private final MigrationProperties migrationProperties;

    public FondCaisseMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            FondCaisseRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 275 comes after the amount recalculation (241) and before file_storage (325).
        return 275;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("fond_caisse");
        // The scope condition fits right after "WHERE "; its arguments are passed to the helper
        // together with the query.
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM fond_caisse WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                FondCaisseSourceMapper::map,
                repository,
                FondCaisse::getId,
                migrationProperties,
                result);
        // Counts and errors recorded by the helper reach the caller through this object.
        return result;
    }
}
