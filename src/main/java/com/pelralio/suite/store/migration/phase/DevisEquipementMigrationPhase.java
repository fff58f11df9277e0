/*
 * Copies devis_equipement rows from the source database through DevisEquipementRepository, and
 * exists only when migration.tool.enabled is "true". migrate builds a scope filter and selects
 * every column of the matching source rows. MigrationPhaseSupport.migrateRows then converts each
 * row with DevisEquipementSourceMapper::map, keys it by DevisEquipement::getId and hands it to the
 * repository. It records the outcome in a MigrationPhaseResult labelled "devis_equipement", which
 * migrate returns.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.DevisEquipementSourceMapper;
import com.pelralio.suite.store.models.DevisEquipement;
import com.pelralio.suite.store.repositories.DevisEquipementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des devis_equipement.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class DevisEquipementMigrationPhase implements MigrationPhaseStep {

    /**
     * Source connection used only for the SELECT; storing is left to the repository.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final DevisEquipementRepository repository;
    private final MigrationProperties migrationProperties;

    public DevisEquipementMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            DevisEquipementRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 190 follows devis_client (180) and precedes facture (200) in the order values shown
        // for these phases.
        return 190;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("devis_equipement");
        // The same scope helper as the other row-copy phases gives a condition plus its arguments.
        // The condition must fit right after "WHERE ".
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM devis_equipement WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                DevisEquipementSourceMapper::map,
                repository,
                DevisEquipement::getId,
                migrationProperties,
                result);
        // Errors and counts recorded by the helper are carried in this returned object.
        return result;
    }
}
