/*
 * Copies pannier_equipement rows into the target repository. It builds a scope-filtered SELECT and
 * passes it, with PannierEquipementSourceMapper and PannierEquipement::getId, to the shared keyset
 * paging helper. The helper reads, maps and upserts each row and records failures in the result
 * that migrate returns. Apart from its order value and table, it follows the same path as the
 * other scope-filtered phases.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.PannierEquipementSourceMapper;
import com.pelralio.suite.store.models.PannierEquipement;
import com.pelralio.suite.store.repositories.PannierEquipementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Present only when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class PannierEquipementMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final PannierEquipementRepository repository;
    private final MigrationProperties migrationProperties;

    public PannierEquipementMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, PannierEquipementRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 290 is just above pannier's 285 among the shown phases.
        return 290;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("pannier_equipement");
        // The scope yields the filter text plus the values bound to its placeholders.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The helper appends ORDER BY and LIMIT to this text, so the text must end with the
        // filter.
        String sql = "SELECT * FROM pannier_equipement WHERE " + w.sql();
        // Per-row upsert errors are collected in result, and processing continues with the next
        // row.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                PannierEquipementSourceMapper::map,
                repository, PannierEquipement::getId, migrationProperties, result);
        return result;
    }
}
