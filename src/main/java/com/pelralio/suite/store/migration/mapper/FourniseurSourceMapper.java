/*
 * Builds a Fourniseur entity from the current source row by copying its phone, name, nui, societe
 * type, address, profile image, company id, version and timestamps, each as returned by the
 * MigrationJdbcUtils getters.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.Fourniseur;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Fournisseurs source → cible. The transient collaborator list is not stored, so it is not read.
 */
public final class FourniseurSourceMapper {

	/**
	 * Private constructor for a static-only mapper.
	 */
	private FourniseurSourceMapper() {
	}

	/**
	 * Apart from suite_data_version and the timestamps, every field is read with getString. No
	 * enum parsing or fallback happens, so each setter receives exactly what its getter returns.
	 */
	public static Fourniseur map(ResultSet rs, Set<String> labels) throws SQLException {
		Fourniseur f = new Fourniseur();
		f.setId(getString(rs, labels, "id"));
		f.setApiObjetId(getString(rs, labels, "api_objet_id"));
		f.setPhone(getString(rs, labels, "phone"));
		f.setStructureId(getString(rs, labels, "structure_id"));
		f.setNom(getString(rs, labels, "nom"));
		f.setNui(getString(rs, labels, "nui"));
		f.setSocieteType(getString(rs, labels, "societe_type"));
		f.setAdresse(getString(rs, labels, "adresse"));
		f.setProfileImage(getString(rs, labels, "profile_image"));
		// company_id is copied as a bare id string; no company object is looked up.
		f.setCompanyId(getString(rs, labels, "company_id"));
		f.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		f.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		f.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		f.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return f;
	}
}
