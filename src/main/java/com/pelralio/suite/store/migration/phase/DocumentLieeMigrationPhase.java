/*
 * Copies document_liee rows from the source database through DocumentLieeRepository, and is
 * registered only when migration.tool.enabled is "true". migrate turns the scope into a WHERE
 * condition with bound arguments and selects all columns of the matching rows.
 * MigrationPhaseSupport.migrateRows maps each row with DocumentLieeSourceMapper::map, identifies
 * it by DocumentLiee::getId and passes it to the repository. It tallies the work in a
 * MigrationPhaseResult labelled "document_liee".
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.DocumentLieeSourceMapper;
import com.pelralio.suite.store.models.DocumentLiee;
import com.pelralio.suite.store.repositories.DocumentLieeRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Phase de migration des document_liee.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class DocumentLieeMigrationPhase implements MigrationPhaseStep {

    /**
     * Provides the source JdbcTemplate through jdbc(); the repository does the writing.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;

    private final DocumentLieeRepository repository;
    private final MigrationProperties migrationProperties;

    public DocumentLieeMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            DocumentLieeRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // Rank 340 comes after file_storage (325) and just before compta_exercice (345), the
        // highest value in this package.
        return 340;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("document_liee");
        // The condition is appended after "WHERE ", so it must not carry its own keyword. Its
        // arguments are passed on unchanged.
        var where = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM document_liee WHERE " + where.sql();
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(),
                sql,
                where.args(),
                DocumentLieeSourceMapper::map,
                repository,
                DocumentLiee::getId,
                migrationProperties,
                result);
        // The result is returned as filled by the helper, with no extra checks here.
        return result;
    }
}
