package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.DocumentLiee;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Maps one source row to a DocumentLiee. It holds no state and has only a private constructor, so
 * it works as a static utility.
 */
public final class DocumentLieeSourceMapper {

	private DocumentLieeSourceMapper() {
	}

	/**
	 * Every column is looked up by name through the labels set, so the order of the setter calls
	 * does not depend on column order in the result set.
	 */
	public static DocumentLiee map(ResultSet rs, Set<String> labels) throws SQLException {
		DocumentLiee d = new DocumentLiee();
		d.setId(getString(rs, labels, "id"));
		d.setApiObjetId(getString(rs, labels, "api_objet_id"));
		d.setStructureId(getString(rs, labels, "structure_id"));
		d.setTitle(getString(rs, labels, "title"));
		d.setUrlLink(getString(rs, labels, "url_link"));
		d.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		d.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		d.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		d.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		return d;
	}
}
