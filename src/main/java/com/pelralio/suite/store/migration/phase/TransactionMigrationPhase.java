/*
 * Migrates rows of the source "transaction" table for one scope. migrate filters them with
 * MigrationSql.whereApiObjetOrStructure(scope). It passes the query, its arguments,
 * TransactionSourceMapper::map, the repository, Transaction::getId and the properties to
 * MigrationPhaseSupport.migrateRows, which records its outcome in the "transaction" result.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.TransactionSourceMapper;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.repositories.TransactionRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * This phase is instantiated only when migration.tool.enabled is exactly "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class TransactionMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final TransactionRepository repository;
    private final MigrationProperties migrationProperties;

    public TransactionMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            TransactionRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // The value 240 ranks this phase against the other order() values: it is higher than
        // user_account (30) and lower than tache (295).
        return 240;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("transaction");
        MigrationSql.SqlBind bind = MigrationSql.whereApiObjetOrStructure(scope);
        // Unlike the other phases, this one double-quotes the table name, so the source database
        // resolves it as an exact, case-sensitive identifier. The scope predicate is appended
        // after WHERE, and its arguments are supplied separately.
        String sql = "SELECT * FROM \"transaction\" WHERE " + bind.sql();
        // The mapper converts each source row into a Transaction, and getId supplies the key that
        // migrateRows uses for that entity.
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                bind.args(),
                TransactionSourceMapper::map,
                repository,
                Transaction::getId,
                migrationProperties,
                result);
        return result;
    }
}
