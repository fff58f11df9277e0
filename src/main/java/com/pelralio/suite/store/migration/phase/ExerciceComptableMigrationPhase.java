/*
 * Copies compta_exercice rows from the source database through ExerciceComptableRepository, and
 * exists only when migration.tool.enabled is "true". Unlike the other phases in this package, it
 * asks MigrationSql.whereStructureChildTable for a whole query on the named table and runs that
 * text as is. MigrationPhaseSupport.migrateRows maps the rows with
 * ExerciceComptableSourceMapper::map, keys them by ExerciceComptable::getId and stores them
 * through the repository. A MigrationPhaseResult labelled "compta_exercice" collects the outcome.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.ExerciceComptableSourceMapper;
import com.pelralio.suite.store.models.compta.ExerciceComptable;
import com.pelralio.suite.store.repositories.compta.ExerciceComptableRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class ExerciceComptableMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final ExerciceComptableRepository repository;
    private final MigrationProperties migrationProperties;

    public ExerciceComptableMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            ExerciceComptableRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 345 is the highest order value among the phases in this package, just after
        // document_liee (340).
        return 345;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("compta_exercice");
        // The table name is passed in, and the returned text is used as the complete statement. No
        // "SELECT * FROM … WHERE " prefix is added here, unlike the other phases.
        var where = MigrationSql.whereStructureChildTable("compta_exercice", scope);
        String sql = where.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                ExerciceComptableSourceMapper::map,
                repository,
                ExerciceComptable::getId,
                migrationProperties,
                result);
        // Returns the same object the helper filled.
        return result;
    }
}
