/*
 * Migrates notification_message rows from the source database into the target repository. The
 * scope produces a WHERE fragment for a base SELECT. MigrationPhaseSupport reads that SELECT in
 * keyset pages, maps rows with NotificationMessageSourceMapper and upserts each one under
 * NotificationMessage::getId. The result it returns carries the phase name notification_message
 * together with every error recorded during the run.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.NotificationMessageSourceMapper;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates this component only when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class NotificationMessageMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final NotificationMessageRepository repository;
    private final MigrationProperties migrationProperties;

    public NotificationMessageMigrationPhase(MigrationSourceJdbcAccessor migrationSourceJdbc, NotificationMessageRepository repository, MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 320 is the highest order value among the phases shown here.
        return 320;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("notification_message");
        // The bind values stay separate from the fragment text so the helper can place its cursor
        // and limit values after them.
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The query ends after the filter; the helper adds the cursor condition, ordering and
        // limit.
        String sql = "SELECT * FROM notification_message WHERE " + w.sql();
        // No paging column is given, so id drives both the sort and the cursor.
        MigrationPhaseSupport.migrateRows(migrationSourceJdbc.jdbc(), sql, w.args(),
                NotificationMessageSourceMapper::map,
                repository, NotificationMessage::getId, migrationProperties, result);
        return result;
    }
}
