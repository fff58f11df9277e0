/*
 * Copies the client rows of a migration scope from the source database into ClientRepository.
 * migrate builds a SELECT * on client from the WHERE fragment and bind values of
 * MigrationSql.whereApiObjetOrStructure. It passes them, with ClientSourceMapper::map, the
 * repository and Client::getId, to MigrationPhaseSupport.migrateRows. The MigrationPhaseResult
 * labelled client goes into that call and is returned.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.ClientSourceMapper;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.repositories.ClientRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered only when migration.tool.enabled is "true"; copies source client rows selected by the
 * scope into the Client repository.
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class ClientMigrationPhase implements MigrationPhaseStep {

    /**
     * Only jdbc() is called on it, once per migrate.
     */
    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final ClientRepository repository;
    private final MigrationProperties migrationProperties;

    public ClientMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, ClientRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 90 runs before devis_client (180), facture (200), pannier (285) and tache (295), whose client_id references client.
        return 90;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("client");
        // Only the fragment from w is concatenated into the SQL; the scope values travel as
        // separate bind args.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        String sql = "SELECT * FROM client WHERE " + w.sql();
        // ClientSourceMapper::map builds each Client from a source row, and Client::getId gives
        // migrateRows the key of each one.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                ClientSourceMapper::map,
                repository, Client::getId, migrationProperties, result);
        return result;
    }
}
