/*
 * Copies the access_role rows selected by a migration scope from the source database into
 * AccessRoleRepository. migrate builds the WHERE clause through
 * MigrationSql.whereApiObjetOrStructure and prefixes it with a SELECT * on access_role. It then
 * passes the query, its bind values, AccessRoleSourceMapper::map and AccessRole::getId to
 * MigrationPhaseSupport.migrateRows. The MigrationPhaseResult labelled access_role is created
 * here, passed into that call and returned as is.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.AccessRoleSourceMapper;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.repositories.AccessRoleRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when migration.tool.enabled is "true"; copies source access_role rows selected by the
 * scope into the AccessRole repository.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class AccessRoleMigrationPhase implements MigrationPhaseStep {

    /**
     * Read side: only its jdbc() handle is used, to query access_role.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final AccessRoleRepository repository;
    private final MigrationProperties migrationProperties;

    public AccessRoleMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, AccessRoleRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 40 runs after user_account (30) and before role_id_structure_id (50).
        return 40;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("access_role");
        // w keeps the SQL fragment and its bind values together. Only the fragment is concatenated
        // into the query; the values go as args.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM access_role WHERE " + w.sql();
        // The mapper turns each source row into an AccessRole, and AccessRole::getId tells
        // migrateRows the key of each mapped entity.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                AccessRoleSourceMapper::map,
                repository, AccessRole::getId, migrationProperties, result);
        return result;
    }
}
