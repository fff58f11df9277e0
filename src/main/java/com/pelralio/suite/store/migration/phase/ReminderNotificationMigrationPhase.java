/*
 * Migrates reminder_notification rows within a migration scope from the source database into the
 * ReminderNotification repository. A WHERE clause and its bind values come from
 * MigrationSql.whereApiObjetOrStructure. A SELECT over the table is built around them. It is
 * handed to MigrationPhaseSupport.migrateRows together with the source mapper, the repository, the
 * id accessor and the migration properties, and the helper writes its outcome into a result
 * labelled reminder_notification.
 */
package com.pelralio.suite.store.migration.phase;

import com.pelralio.suite.store.migration.MigrationPhaseResult;
import com.pelralio.suite.store.migration.MigrationPhaseStep;
import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.MigrationScope;
import com.pelralio.suite.store.migration.MigrationSourceJdbcAccessor;
import com.pelralio.suite.store.migration.MigrationSql;
import com.pelralio.suite.store.migration.mapper.ReminderNotificationSourceMapper;
import com.pelralio.suite.store.models.ReminderNotification;
import com.pelralio.suite.store.repositories.ReminderNotificationRepository;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring instantiates this step only when migration.tool.enabled equals "true".
 */
@Component
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
public class ReminderNotificationMigrationPhase implements MigrationPhaseStep {

    private final MigrationSourceJdbcAccessor migrationSourceJdbc;
    private final ReminderNotificationRepository repository;
    private final MigrationProperties migrationProperties;

    public ReminderNotificationMigrationPhase(
            MigrationSourceJdbcAccessor migrationSourceJdbc,
            ReminderNotificationRepository repository,
            MigrationProperties migrationProperties) {
        this.migrationSourceJdbc = migrationSourceJdbc;
        this.repository = repository;
        this.migrationProperties = migrationProperties;
    }

    @Override
    public int order() {
        // 305 sits between tache_equipement (300) and rapport_vente (310) among the steps shown.
        return 305;
    }

    @Override
    public MigrationPhaseResult migrate(MigrationScope scope) {
        MigrationPhaseResult result = new MigrationPhaseResult("reminder_notification");
        MigrationSql.SqlBind w = MigrationSql.whereApiObjetOrStructure(scope);
        // The scope's values stay in w.args() and are bound by the helper; only the clause text
        // joins the SQL string.
        String sql = "SELECT * FROM reminder_notification WHERE " + w.sql();
        MigrationPhaseSupport.migrateRows(
                migrationSourceJdbc.jdbc(),
                sql,
                w.args(),
                ReminderNotificationSourceMapper::map,
                repository,
                ReminderNotification::getId,
                migrationProperties,
                result);
        return result;
    }
}
