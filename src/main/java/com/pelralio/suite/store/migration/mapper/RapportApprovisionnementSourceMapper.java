/*
 * Builds a RapportApprovisionnement from the current row of a JDBC ResultSet: owner ids, author,
 * title, file URL, data version and lifecycle timestamps. Every field is a direct read through
 * MigrationJdbcUtils with the shared rs and labels, with no enum or derived values.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.RapportApprovisionnement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class RapportApprovisionnementSourceMapper {
    /**
     * Private constructor; only the static map method is meant to be used.
     */
    private RapportApprovisionnementSourceMapper() {
    }

    /**
     * Allocates a new RapportApprovisionnement per row and fills it field by field; a SQLException
     * from any read propagates out and no object is returned.
     */
    public static RapportApprovisionnement map(ResultSet rs, Set<String> labels) throws SQLException {
        RapportApprovisionnement target = new RapportApprovisionnement();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        target.setUserId(MigrationJdbcUtils.getString(rs, labels, "user_id"));
        target.setFaitPar(MigrationJdbcUtils.getString(rs, labels, "fait_par"));
        target.setTitre(MigrationJdbcUtils.getString(rs, labels, "titre"));
        target.setFileUrl(MigrationJdbcUtils.getString(rs, labels, "file_url"));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
