/*
 * Copies one source garanty row into a Garanty entity, reading the title, description,
 * garanty_en_jours integer, version and timestamps through the MigrationJdbcUtils getters.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.Garanty;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Garanties source → cible.
 */
public final class GarantySourceMapper {

	/**
	 * Private constructor; only the static map method is used.
	 */
	private GarantySourceMapper() {
	}

	public static Garanty map(ResultSet rs, Set<String> labels) throws SQLException {
		Garanty g = new Garanty();
		g.setId(getString(rs, labels, "id"));
		g.setApiObjetId(getString(rs, labels, "api_objet_id"));
		g.setStructureId(getString(rs, labels, "structure_id"));
		g.setTitre(getString(rs, labels, "titre"));
		g.setDescription(getString(rs, labels, "description"));
		// garanty_en_jours is copied without any range check, so a zero or negative value in the
		// source is kept as is.
		g.setGarantyEnJours(getInteger(rs, labels, "garanty_en_jours"));
		g.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		g.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		g.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		g.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return g;
	}
}
