/*
 * Copies role_id_structure_id rows matching a migration scope from the source database into the
 * RoleIdStructureId repository. The scope becomes a WHERE clause with bind values through
 * MigrationSql.whereApiObjetOrStructure. The SELECT built around it is passed with the source
 * mapper, the repository, the id accessor and the migration properties to
 * MigrationPhaseSupport.migrateRows. The helper records its outcome in a result labelled
 * role_id_structure_id.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.RoleIdStructureIdSourceMapper;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when migration.tool.enabled is "true", so disabling the property
 * removes the whole step.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class RoleIdStructureIdMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    private final MigrationProperties migrationProperties;

    public RoleIdStructureIdMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            RoleIdStructureIdRepository roleIdStructureIdRepository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 50 is the second-lowest value shown, after structure at 20; every other step shown uses
        // 150 or more.
        return 50;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("role_id_structure_id");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The clause text is concatenated while the scope's values go separately as w.args() bind
        // parameters.
        String sql = "SELECT * FROM role_id_structure_id WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                RoleIdStructureIdSourceMapper::map,
                roleIdStructureIdRepository,
                RoleIdStructureId::getId,
                migrationProperties,
                result);
        return result;
    }
}
