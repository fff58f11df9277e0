/*
 * Builds an ExerciceComptable from the current row of a JDBC ResultSet. It reads the name, status
 * and structure id as text and the period bounds and closing date as LocalDate. The version is
 * read as an integer and the audit timestamps as OffsetDateTime.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.compta.ExerciceComptable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getLocalDate;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

public final class ExerciceComptableSourceMapper {

	private ExerciceComptableSourceMapper() {
	}

	/**
	 * Reads the current row only; the caller advances the cursor. Any SQLException propagates.
	 */
	public static ExerciceComptable map(ResultSet rs, Set<String> labels) throws SQLException {
		ExerciceComptable e = new ExerciceComptable();
		e.setId(getString(rs, labels, "id"));
		e.setStructureId(getString(rs, labels, "structure_id"));
		e.setNom(getString(rs, labels, "nom"));
		// The start, end and closing dates use getLocalDate and carry no time or offset, unlike
		// the create, update and delete timestamps below.
		e.setDateDebut(getLocalDate(rs, labels, "date_debut"));
		e.setDateFin(getLocalDate(rs, labels, "date_fin"));
		// The status is kept as raw text, with no enum parse or fallback.
		e.setStatut(getString(rs, labels, "statut"));
		e.setDateCloture(getLocalDate(rs, labels, "date_cloture"));
		e.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		e.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		e.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		e.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return e;
	}
}
