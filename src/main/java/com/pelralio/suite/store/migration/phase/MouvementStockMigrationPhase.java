/*
 * Transfers mouvement_stock rows from the source database into the target repository. migrate
 * turns the scope into a WHERE fragment and forms the base SELECT. MigrationPhaseSupport then
 * pages through it in ascending id order, mapping with MouvementStockSourceMapper and upserting by
 * MouvementStock::getId. The filled result is returned to the caller, carrying any read or write
 * errors.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.MouvementStockSourceMapper;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.repositories.MouvementStockRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is instantiated only if migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class MouvementStockMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final MouvementStockRepository repository;
    private final MigrationProperties migrationProperties;

    public MouvementStockMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, MouvementStockRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 230 falls between historique_approv (170) and payment_history (280) among the shown
        // phases.
        return 230;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("mouvement_stock");
        // The SQL fragment and its argument array come back together and must be used together.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The helper supplies the ORDER BY and LIMIT, so none appear here.
        String sql = "SELECT * FROM mouvement_stock WHERE " + w.sql();
        // Errors on individual rows are appended to result, and the remaining rows still migrate.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                MouvementStockSourceMapper::map,
                repository, MouvementStock::getId, migrationProperties, result);
        return result;
    }
}
