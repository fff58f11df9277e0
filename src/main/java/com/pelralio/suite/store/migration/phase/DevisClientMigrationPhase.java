/*
 * Copies devis_client rows from the source database through DevisRepository, as one of the
 * migration phases, and only when migration.tool.enabled is "true". migrate selects every column
 * of the source rows that match the scope filter. It then passes them to
 * MigrationPhaseSupport.migrateRows with DevisClientSourceMapper::map to convert each row, the
 * repository to store it and DevisClient::getId as the id key. A MigrationPhaseResult labelled
 * "devis_client" goes along for the helper to fill.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.DevisClientSourceMapper;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.repositories.DevisRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des devis_client.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class DevisClientMigrationPhase implements MigrationPhaseStep {

    /**
     * Reads go through this accessor's jdbc(), while writes go through the repository.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final DevisRepository repository;
    private final MigrationProperties migrationProperties;

    public DevisClientMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            DevisRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 180 sits between equipement (130) and devis_equipement (190) among the order values
        // of the phases in this package.
        return 180;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("devis_client");
        // The filter text is appended after "WHERE ", so it must be a bare condition. Its
        // arguments travel separately in where.args().
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM devis_client WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                DevisClientSourceMapper::map,
                repository,
                DevisClient::getId,
                migrationProperties,
                result);
        // The helper filled this same object, so its outcome reaches the caller.
        return result;
    }
}
