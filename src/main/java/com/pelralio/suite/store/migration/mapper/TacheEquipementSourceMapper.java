/*
 * Copies the current row of a source ResultSet into a new TacheEquipement that links a task id, an
 * equipment id and a structure id with a selected quantity. Every column is read through
 * MigrationJdbcUtils with the caller's label set, and no defaults are applied.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.TacheEquipement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class TacheEquipementSourceMapper {

    private TacheEquipementSourceMapper() {}

    public static TacheEquipement map(ResultSet rs, Set<String> labels) throws SQLException {
        TacheEquipement t = new TacheEquipement();
        t.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        // qte_selectionne is read as a double, so a fractional quantity passes through without
        // rounding.
        t.setQteSelectionne(MigrationJdbcUtils.getDouble(rs, labels, "qte_selectionne"));
        t.setTacheId(MigrationJdbcUtils.getString(rs, labels, "tache_id"));
        t.setEquipementId(MigrationJdbcUtils.getString(rs, labels, "equipement_id"));
        t.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        t.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        t.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        t.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        t.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return t;
    }
}
