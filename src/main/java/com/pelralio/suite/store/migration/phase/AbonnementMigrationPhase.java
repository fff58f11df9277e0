/*
 * Copies the abonnement rows of one migration scope from the source database into
 * AbonnementRepository. migrate gets a WHERE fragment and its bind values from
 * MigrationSql.whereAbonnement. It appends the fragment to a SELECT * on abonnement and hands the
 * query to MigrationPhaseSupport.migrateRows, together with the row mapper, the repository and the
 * id getter. order() returns 10, the lowest value among these phases.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.AbonnementSourceMapper;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.repositories.AbonnementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when migration.tool.enabled is "true"; copies the source abonnement rows of the
 * scope (by api_objet_id, or the api_objet_id of the scope's structures) into the Abonnement repository.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class AbonnementMigrationPhase implements MigrationPhaseStep {

    /**
     * Supplies the JDBC handle for the source database; the repository is the write side.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final AbonnementRepository repository;
    private final MigrationProperties migrationProperties;

    public AbonnementMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, AbonnementRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 10 runs first, so structure (20) finds the copied abonnement of the target api_objet_id.
        return 10;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("abonnement");
        // Only this phase selects with whereAbonnement; the other phases use
        // whereApiObjetOrStructure. w pairs the SQL fragment with the values bound to it.
        MigrationSql.SqlBind w = MigrationSql.whereAbonnement(scope);
        String sql = "SELECT * FROM abonnement WHERE " + w.sql();
        // migrateRows receives the source JDBC handle, the query with its args,
        // AbonnementSourceMapper::map for each row, the repository with Abonnement::getId as the
        // entity key, the properties, and result. Result is returned without further changes, so
        // it holds whatever migrateRows records.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                AbonnementSourceMapper::map,
                repository, Abonnement::getId, migrationProperties, result);
        return result;
    }
}
