/*
 * Copies the addition_equipement rows of a migration scope from the source database into
 * AdditionEquipementRepository, as AdditionEquipements entities. migrate selects with the WHERE
 * fragment from MigrationSql.whereApiObjetOrStructure. It leaves the read, the mapping and the
 * write to MigrationPhaseSupport.migrateRows, which receives the MigrationPhaseResult labelled
 * addition_equipement that migrate returns. order() returns 260, the highest value among these
 * phases.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.AdditionEquipementSourceMapper;
import com.pelralio.suite.store.models.AdditionEquipements;
import com.pelralio.suite.store.repositories.AdditionEquipementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when migration.tool.enabled is "true"; copies source addition_equipement rows selected by the
 * scope into the AdditionEquipements repository.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class AdditionEquipementMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    /**
     * Typed on AdditionEquipements, the plural entity class, while the table name and the result
     * label use the singular.
     */
    private final AdditionEquipementRepository repository;
    private final MigrationProperties migrationProperties;

    public AdditionEquipementMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, AdditionEquipementRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 260 runs after equipement (130) and addition (250).
        return 260;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("addition_equipement");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The source table is addition_equipement; AdditionEquipementSourceMapper, not the SQL,
        // turns its columns into entity fields.
        String sql = "SELECT * FROM addition_equipement WHERE " + w.sql();
        // AdditionEquipements::getId gives migrateRows the key of each mapped entity;
        // migrationProperties and result are passed through.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                AdditionEquipementSourceMapper::map,
                repository, AdditionEquipements::getId, migrationProperties, result);
        return result;
    }
}
