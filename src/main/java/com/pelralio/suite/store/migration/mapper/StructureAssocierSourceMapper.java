/*
 * Turns the current row of a source ResultSet into a new StructureAssocier. Each column is read
 * through MigrationJdbcUtils with the caller's label set, and two null values get fallbacks.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.StructureAssocier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class StructureAssocierSourceMapper {

    private StructureAssocierSourceMapper() {}

    public static StructureAssocier map(ResultSet rs, Set<String> labels) throws SQLException {
        StructureAssocier s = new StructureAssocier();
        s.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        s.setStructureSourceId(MigrationJdbcUtils.getString(rs, labels, "structure_source_id"));
        s.setStructureDestinationId(MigrationJdbcUtils.getString(rs, labels, "structure_destination_id"));
        // structure_id falls back to the source structure id that was already set, so
        // setStructureSourceId must run before this. For example, structure_id null with
        // structure_source_id "S1" gives structureId "S1".
        String structureId = MigrationJdbcUtils.getString(rs, labels, "structure_id");
        s.setStructureId(structureId != null ? structureId : s.getStructureSourceId());
        s.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        s.setUserId(MigrationJdbcUtils.getString(rs, labels, "user_id"));
        s.setName(MigrationJdbcUtils.getString(rs, labels, "name"));
        // A null transfer_datas becomes false, so the flag stored on the result is never null.
        Boolean td = MigrationJdbcUtils.getBoolean(rs, labels, "transfer_datas");
        s.setTransferDatas(td != null ? td : false);
        s.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        s.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        s.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        s.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return s;
    }
}
