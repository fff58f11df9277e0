/*
 * Builds a SaisieComptable accounting entry from the current row of a JDBC ResultSet: structure
 * and exercice ids, operation date, reference, file number, data version and timestamps. Every
 * field is a direct MigrationJdbcUtils read on the shared rs and labels.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.compta.SaisieComptable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class SaisieComptableSourceMapper {
    /**
     * Private constructor; the class is used only through map.
     */
    private SaisieComptableSourceMapper() {
    }

    /**
     * Creates one SaisieComptable per row. No api_objet_id column is read, so setApiObjetId is
     * never called by this mapper.
     */
    public static SaisieComptable map(ResultSet rs, Set<String> labels) throws SQLException {
        SaisieComptable target = new SaisieComptable();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        target.setExerciceId(MigrationJdbcUtils.getString(rs, labels, "exercice_id"));
        target.setDateOperation(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "date_operation"));
        target.setReference(MigrationJdbcUtils.getString(rs, labels, "reference"));
        target.setNumeroDossier(MigrationJdbcUtils.getString(rs, labels, "numero_dossier"));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
