/*
 * Maps the current row of a source ResultSet onto a new ComptaTypeJournalConfig. It reads each
 * column through MigrationJdbcUtils with the caller's label set and converts the categorie text
 * into a ComptaTypeJournal constant.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class TypeJournalConfigSourceMapper {

    private TypeJournalConfigSourceMapper() {}

    public static ComptaTypeJournalConfig map(ResultSet rs, Set<String> labels) throws SQLException {
        ComptaTypeJournalConfig t = new ComptaTypeJournalConfig();
        t.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        t.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        t.setNom(MigrationJdbcUtils.getString(rs, labels, "nom"));
        t.setCodeJournal(MigrationJdbcUtils.getString(rs, labels, "code_journal"));
        // categorie is parsed with OD passed to MigrationEnums.parse as the fallback constant.
        // This is the only enum conversion in this mapper.
        t.setCategorie(MigrationEnums.parse(ComptaTypeJournal.class, MigrationJdbcUtils.getString(rs, labels, "categorie"), ComptaTypeJournal.OD));
        t.setComptePlanId(MigrationJdbcUtils.getString(rs, labels, "compte_plan_id"));
        // actif gets no default here, so how it handles null depends on getBoolean and the setter.
        t.setActif(MigrationJdbcUtils.getBoolean(rs, labels, "actif"));
        t.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        t.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        t.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        t.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return t;
    }
}
