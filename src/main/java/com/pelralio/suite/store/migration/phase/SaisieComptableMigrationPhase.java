/*
 * Migrates accounting entries from the source compta_saisie table into the SaisieComptable
 * repository, limited to the migration scope. Unlike most sibling steps, it takes a complete
 * SELECT statement from MigrationSql.whereStructureChildTable instead of prefixing a WHERE clause.
 * That statement and its bind values, the source mapper, the repository and the id accessor go to
 * MigrationPhaseSupport.migrateRows, which fills a result labelled compta_saisie.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.SaisieComptableSourceMapper;
import com.pelralio.suite.store.models.compta.SaisieComptable;
import com.pelralio.suite.store.repositories.compta.SaisieComptableRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered with Spring only when migration.tool.enabled is set to "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class SaisieComptableMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final SaisieComptableRepository repository;
    private final MigrationProperties migrationProperties;

    public SaisieComptableMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            SaisieComptableRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 365 is the highest value among the steps shown.
        return 365;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        // The result label and the table name given to whereStructureChildTable are the same
        // string, so both need changing together if the table is renamed.
        MigrationPhaseResult result = new MigrationPhaseResult("compta_saisie");
        MigrationSql.SqlBind w = MigrationSql.whereStructureChildTable("compta_saisie", scope);
        // w.sql() is used as the whole query, with no SELECT prefix; its values are bound from
        // w.args().
        final String sql = w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                SaisieComptableSourceMapper::map,
                repository,
                SaisieComptable::getId,
                migrationProperties,
                result);
        return result;
    }
}
