/*
 * Moves rapport_approvisionnement rows within a migration scope from the source database into the
 * RapportApprovisionnement repository. The scope becomes a WHERE clause with bind values from
 * MigrationSql.whereApiObjetOrStructure. A SELECT over the table is built around that clause. It
 * goes to MigrationPhaseSupport.migrateRows with the source mapper, the repository, the id
 * accessor and the migration properties, and that call records outcomes in the returned result.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.RapportApprovisionnementSourceMapper;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.repositories.RapportApprovisionnementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The step exists as a bean only when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class RapportApprovisionnementMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final RapportApprovisionnementRepository repository;
    private final MigrationProperties migrationProperties;

    public RapportApprovisionnementMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            RapportApprovisionnementRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Among the steps shown, 315 sits just after rapport_vente (310) and before
        // structure_associer (330).
        return 315;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("rapport_approvisionnement");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The scope filter is appended as text while its values travel separately in w.args(), so
        // they are never spliced into the SQL string.
        String sql = "SELECT * FROM rapport_approvisionnement WHERE " + w.sql();
        // The mapper, repository and RapportApprovisionnement::getId all work on the same entity
        // type, so the generic signature of the helper keeps them consistent.
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                RapportApprovisionnementSourceMapper::map,
                repository,
                RapportApprovisionnement::getId,
                migrationProperties,
                result);
        return result;
    }
}
