/*
 * Copies the addition rows of a migration scope from the source database into AdditionRepository.
 * migrate reads with a SELECT * on addition, filtered by the fragment from
 * MigrationSql.whereApiObjetOrStructure. MigrationPhaseSupport.migrateRows then maps each row with
 * AdditionSourceMapper::map and receives the repository. The MigrationPhaseResult labelled
 * addition is passed to migrateRows and returned by migrate.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.AdditionSourceMapper;
import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.repositories.AdditionRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when migration.tool.enabled is "true"; copies source addition rows selected by the
 * scope into the Addition repository.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class AdditionMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    /**
     * Target repository for mapped Addition entities; migrateRows uses Addition::getId as their
     * key.
     */
    private final AdditionRepository repository;
    private final MigrationProperties migrationProperties;

    public AdditionMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, AdditionRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 250 runs after facture (200) and client (90), which addition references, and before addition_equipement (260).
        return 250;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        // A new result is created on each call, so separate runs of this phase never share one
        // result object.
        MigrationPhaseResult result = new MigrationPhaseResult("addition");
        // Uses the same scope filter as the client and access_role phases, so all three select
        // their rows by one rule.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM addition WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                AdditionSourceMapper::map,
                repository, Addition::getId, migrationProperties, result);
        return result;
    }
}
