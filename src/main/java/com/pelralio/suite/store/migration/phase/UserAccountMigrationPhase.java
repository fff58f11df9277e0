/*
 * Migrates user_account rows from the source for one scope. migrate selects rows that match
 * MigrationSql.whereApiObjetOrStructure(scope). It passes the query, its arguments,
 * UserAccountSourceMapper::map, the repository and UserAccount::getId to
 * MigrationPhaseSupport.migrateRows, which records its outcome in the "user_account" result.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.UserAccountSourceMapper;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Like the other phases, this one is only a bean when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class UserAccountMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final UserAccountRepository userAccountRepository;
    private final MigrationProperties migrationProperties;

    public UserAccountMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            UserAccountRepository userAccountRepository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.userAccountRepository = userAccountRepository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // At 30, this phase has the lowest order() value of the phases shown, well below
        // transaction (240) and tache (295).
        return 30;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("user_account");
        MigrationSql.SqlBind bind = MigrationSql.whereApiObjetOrStructure(scope);
        // The predicate from the scope helper is appended after WHERE, and its values are passed
        // separately through bind.args() instead of being concatenated into the query.
        String sql = "SELECT * FROM user_account WHERE " + bind.sql();
        // The repository field is named userAccountRepository here, but it is handed to the shared
        // helper exactly as the repository is in the other phases.
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                bind.args(),
                UserAccountSourceMapper::map,
                userAccountRepository,
                UserAccount::getId,
                migrationProperties,
                result);
        return result;
    }
}
