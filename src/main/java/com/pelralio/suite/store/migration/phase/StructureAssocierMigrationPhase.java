/*
 * Copies structure_associer rows inside a migration scope from the source database into the
 * StructureAssocier repository. MigrationSql.whereApiObjetOrStructure turns the scope into a WHERE
 * clause and bind values. A SELECT over the table wraps that clause.
 * MigrationPhaseSupport.migrateRows then receives it with the source mapper, the repository, the
 * id accessor and the migration properties, and records the outcome in a result labelled
 * structure_associer.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.StructureAssocierSourceMapper;
import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * This step exists only when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class StructureAssocierMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final StructureAssocierRepository repository;
    private final MigrationProperties migrationProperties;

    public StructureAssocierMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            StructureAssocierRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 330 places the step after rapport_approvisionnement (315) and before
        // registration_promo_code (335) among the steps shown.
        return 330;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("structure_associer");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // Only the filter text is concatenated; the scope's values travel as bind parameters in
        // w.args().
        String sql = "SELECT * FROM structure_associer WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                StructureAssocierSourceMapper::map,
                repository,
                StructureAssocier::getId,
                migrationProperties,
                result);
        return result;
    }
}
