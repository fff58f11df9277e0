/*
 * Builds a ReminderNotification from the current row of a JDBC ResultSet: label, structure and
 * client ids, a type string, data version and timestamps. Every field is a direct read through
 * MigrationJdbcUtils on the shared rs and labels.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.ReminderNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class ReminderNotificationSourceMapper {
    /**
     * Private constructor; the class is a static-only helper.
     */
    private ReminderNotificationSourceMapper() {
    }

    /**
     * Creates one ReminderNotification per call for the row the cursor is on.
     */
    public static ReminderNotification map(ResultSet rs, Set<String> labels) throws SQLException {
        ReminderNotification target = new ReminderNotification();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setLabel(MigrationJdbcUtils.getString(rs, labels, "label"));
        target.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        // type is stored as the raw column string; no enum parsing is applied to it here.
        target.setType(MigrationJdbcUtils.getString(rs, labels, "type"));
        target.setClientId(MigrationJdbcUtils.getString(rs, labels, "client_id"));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
