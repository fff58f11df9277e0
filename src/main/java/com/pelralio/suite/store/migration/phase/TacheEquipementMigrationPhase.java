/*
 * Migrates tache_equipement rows matching a migration scope into the TacheEquipement repository.
 * MigrationSql.selectTacheEquipementMatching supplies a complete statement with bind values, which
 * is used unchanged rather than wrapped in a SELECT prefix. This step calls the longer migrateRows
 * overload, which also takes a column reference written with the te alias. It also gets the source
 * mapper, the repository and the id accessor, and the helper fills a result labelled
 * tache_equipement.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.TacheEquipementSourceMapper;
import com.pelralio.suite.store.models.TacheEquipement;
import com.pelralio.suite.store.repositories.TacheEquipementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is registered only when migration.tool.enabled is set to "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class TacheEquipementMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final TacheEquipementRepository repository;
    private final MigrationProperties migrationProperties;

    public TacheEquipementMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            TacheEquipementRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 300 is the first of the 300-range steps shown, before reminder_notification at 305.
        return 300;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("tache_equipement");
        MigrationSql.SqlBind w = MigrationSql.selectTacheEquipementMatching(scope);
        // The statement from selectTacheEquipementMatching is already complete, so no SELECT or
        // WHERE text is added here.
        final String sql = w.sql();
        // "te.id" uses the te alias, so any change to the aliases in selectTacheEquipementMatching
        // needs a matching change to this argument.
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                "te.id",
                TacheEquipementSourceMapper::map,
                repository,
                TacheEquipement::getId,
                migrationProperties,
                result);
        return result;
    }
}
