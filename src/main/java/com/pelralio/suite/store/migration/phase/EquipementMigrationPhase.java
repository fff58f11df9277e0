/*
 * Copies equipement rows from the source database through EquipementRepository, and is active only
 * when migration.tool.enabled is "true". migrate derives a scope condition and its arguments and
 * builds a SELECT of every column of the matching rows. It lets MigrationPhaseSupport.migrateRows
 * convert them with EquipementSourceMapper::map, key them by Equipement::getId and store them via
 * the repository. The outcome is recorded in a MigrationPhaseResult labelled "equipement".
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.EquipementSourceMapper;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.repositories.EquipementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des equipement.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class EquipementMigrationPhase implements MigrationPhaseStep {

    /**
     * Source-side access; only its jdbc() template is used, for reading.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final EquipementRepository repository;
    private final MigrationProperties migrationProperties;

    public EquipementMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            EquipementRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 130 is the lowest order value among these phases, ahead of devis_client (180),
        // devis_equipement (190) and facture_equipement (205).
        return 130;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("equipement");
        // The condition is appended after "WHERE " and its arguments are forwarded, so text and
        // values stay paired.
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM equipement WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                EquipementSourceMapper::map,
                repository,
                Equipement::getId,
                migrationProperties,
                result);
        // Whatever the helper counted or failed on is carried back in this object.
        return result;
    }
}
