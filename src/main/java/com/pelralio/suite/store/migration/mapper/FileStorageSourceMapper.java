/*
 * Copies one stored-file row from a source result set into a FileStorage entity, reading the name,
 * extension, MIME type, size, base64 content, version and timestamps through the
 * MigrationJdbcUtils getters.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.FileStorage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Fichiers stockés source → cible; the base64 content is copied as stored.
 */
public final class FileStorageSourceMapper {

	/**
	 * Private constructor for a static-only mapper.
	 */
	private FileStorageSourceMapper() {
	}

	/**
	 * Builds a new FileStorage from the row under the cursor. size is read as an integer and is
	 * not checked against the length of the base64 text; both are kept as stored.
	 */
	public static FileStorage map(ResultSet rs, Set<String> labels) throws SQLException {
		FileStorage f = new FileStorage();
		f.setId(getString(rs, labels, "id"));
		f.setApiObjetId(getString(rs, labels, "api_objet_id"));
		f.setStructureId(getString(rs, labels, "structure_id"));
		f.setFileName(getString(rs, labels, "file_name"));
		f.setExtension(getString(rs, labels, "extension"));
		f.setMimeType(getString(rs, labels, "mime_type"));
		f.setSize(getInteger(rs, labels, "size"));
		f.setBase64(getString(rs, labels, "base64"));
		f.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		f.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		f.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		f.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return f;
	}
}
