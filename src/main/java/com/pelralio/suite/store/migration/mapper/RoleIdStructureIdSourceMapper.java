/*
 * Builds a RoleIdStructureId from the current row of a JDBC ResultSet, linking a user account to a
 * role within a structure. The role and structure names are carried alongside their ids. All
 * fields are plain reads through MigrationJdbcUtils with the shared rs and labels.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.RoleIdStructureId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class RoleIdStructureIdSourceMapper {
    /**
     * Private constructor; only the static map method is used.
     */
    private RoleIdStructureIdSourceMapper() {
    }

    /**
     * Returns a new RoleIdStructureId per row; a SQLException from any read propagates, and no
     * object is returned.
     */
    public static RoleIdStructureId map(ResultSet rs, Set<String> labels) throws SQLException {
        RoleIdStructureId target = new RoleIdStructureId();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setUserAccountId(MigrationJdbcUtils.getString(rs, labels, "user_account_id"));
        target.setRoleId(MigrationJdbcUtils.getString(rs, labels, "role_id"));
        target.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        // role_name and structure_name are copied from the row as stored, not looked up from
        // role_id or structure_id.
        target.setRoleName(MigrationJdbcUtils.getString(rs, labels, "role_name"));
        target.setStructureName(MigrationJdbcUtils.getString(rs, labels, "structure_name"));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
