/*
 * Migrates rapport_vente rows that fall inside a migration scope from the source database into the
 * RapportVente repository. The scope is turned into a WHERE clause and bind values, a SELECT over
 * the table is built around it, and MigrationPhaseSupport.migrateRows receives the query, the
 * source mapper, the repository, the id accessor and the migration properties. The helper records
 * outcomes in a result labelled rapport_vente.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.RapportVenteSourceMapper;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.repositories.RapportVenteRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The step is only registered with Spring when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class RapportVenteMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final RapportVenteRepository repository;
    private final MigrationProperties migrationProperties;

    public RapportVenteMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            RapportVenteRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 310 places this step between reminder_notification (305) and rapport_approvisionnement
        // (315) among the steps shown.
        return 310;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("rapport_vente");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The filter text is concatenated, but the scope's values are kept in w.args() as bind
        // parameters.
        String sql = "SELECT * FROM rapport_vente WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                RapportVenteSourceMapper::map,
                repository,
                RapportVente::getId,
                migrationProperties,
                result);
        return result;
    }
}
