/*
 * Copies facture rows from the source database through FactureRepository, and is active only when
 * migration.tool.enabled is "true". migrate turns the scope into a condition and its arguments,
 * and selects every column of the matching rows. MigrationPhaseSupport.migrateRows maps them with
 * FactureSourceMapper::map, keys them by Facture::getId and stores them through the repository.
 * The outcome is recorded in a MigrationPhaseResult labelled "facture". montant_total and
 * reste_apayer are later overwritten by the recalculation phase.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.FactureSourceMapper;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.repositories.FactureRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des facture.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class FactureMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final FactureRepository repository;
    private final MigrationProperties migrationProperties;

    public FactureMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            FactureRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 200 sits after devis_equipement (190) and before facture_equipement (205) and the
        // amount recalculation (241).
        return 200;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("facture");
        // The condition is appended after "WHERE " and its arguments are forwarded separately.
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM facture WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                FactureSourceMapper::map,
                repository,
                Facture::getId,
                migrationProperties,
                result);
        // The helper reported into this same object.
        return result;
    }
}
