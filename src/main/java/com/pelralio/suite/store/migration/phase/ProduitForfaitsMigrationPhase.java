/*
 * Copies produit_forfaits rows that match a migration scope from the source database into the
 * ProduitForfaits repository. migrate builds a SELECT filtered by the scope. It then passes that
 * query, its bind values, the row mapper, the repository and the id accessor to
 * MigrationPhaseSupport.migrateRows, which fills a result labelled produit_forfaits.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.ProduitForfaitsSourceMapper;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.repositories.ProduitForfaitsRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only when migration.tool.enabled is set to "true", so with any other
 * value the step does not exist.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class ProduitForfaitsMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final ProduitForfaitsRepository repository;
    private final MigrationProperties migrationProperties;

    public ProduitForfaitsMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            ProduitForfaitsRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Among the steps shown, 150 comes after structure (20) and role_id_structure_id (50) and
        // before the steps numbered 300 and up.
        return 150;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("produit_forfaits");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // Only the filter text is concatenated into the statement; the scope's values stay in
        // w.args() and are bound as parameters.
        String sql = "SELECT * FROM produit_forfaits WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                ProduitForfaitsSourceMapper::map,
                repository,
                ProduitForfaits::getId,
                migrationProperties,
                result);
        // The same result object the helper filled is returned, labelled with the source table
        // name.
        return result;
    }
}
