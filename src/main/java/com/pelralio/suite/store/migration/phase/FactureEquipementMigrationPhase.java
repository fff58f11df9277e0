/*
 * Copies facture_equipement rows from the source database through FactureEquipementRepository, and
 * is created only when migration.tool.enabled is "true". migrate selects every column of the
 * source rows that pass the scope condition. MigrationPhaseSupport.migrateRows then maps each row
 * with FactureEquipementSourceMapper::map, keys it by FactureEquipement::getId and saves it via
 * the repository. A MigrationPhaseResult labelled "facture_equipement" gathers the outcome. The
 * recalculation phase at 241 sums these rows per facture.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.FactureEquipementSourceMapper;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des facture_equipement.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class FactureEquipementMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final FactureEquipementRepository repository;
    private final MigrationProperties migrationProperties;

    public FactureEquipementMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            FactureEquipementRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 205 follows facture (200) and comes before the amount recalculation (241), which
        // reads facture_equipement lines.
        return 205;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("facture_equipement");
        // The scope condition is appended after "WHERE " and its arguments are forwarded with it.
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM facture_equipement WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                FactureEquipementSourceMapper::map,
                repository,
                FactureEquipement::getId,
                migrationProperties,
                result);
        // The result goes back as the helper filled it.
        return result;
    }
}
