/*
 * Migrates compta_type_journal_config rows for one scope. Unlike the phases that filter by api
 * object or structure, this one asks MigrationSql.whereStructureChildTable for a complete
 * statement built around the table name. It passes that statement and its arguments, with
 * TypeJournalConfigSourceMapper::map, the repository and ComptaTypeJournalConfig::getId, to
 * MigrationPhaseSupport.migrateRows, which records its outcome in the result.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.TypeJournalConfigSourceMapper;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;
import com.pelralio.suite.store.repositories.compta.TypeJournalConfigRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when migration.tool.enabled is "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class TypeJournalConfigMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final TypeJournalConfigRepository repository;
    private final MigrationProperties migrationProperties;

    public TypeJournalConfigMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            TypeJournalConfigRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // At 350, this phase has the highest order() value of the phases shown here.
        return 350;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("compta_type_journal_config");
        // The table name given here must match the name used for the result label, because the
        // helper builds the query from it.
        MigrationSql.SqlBind bind = MigrationSql.whereStructureChildTable("compta_type_journal_config", scope);
        // bind.sql() is already the whole query, so no SELECT or WHERE prefix is added; prefixing
        // one as the other phases do would produce invalid SQL.
        String sql = bind.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                bind.args(),
                TypeJournalConfigSourceMapper::map,
                repository,
                ComptaTypeJournalConfig::getId,
                migrationProperties,
                result);
        return result;
    }
}
