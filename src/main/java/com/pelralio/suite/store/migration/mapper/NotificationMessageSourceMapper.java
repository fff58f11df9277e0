/*
 * Copies one source notification row into a NotificationMessage entity. It reads the recipient and
 * sender ids, type, label, title, subtitle, content, route, section id, three boolean flags,
 * version and timestamps through the MigrationJdbcUtils getters.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.NotificationMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getBoolean;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Notifications in-app source → cible; type stays a plain string.
 */
public final class NotificationMessageSourceMapper {

	/**
	 * Private constructor; only the static map method is used.
	 */
	private NotificationMessageSourceMapper() {
	}

	/**
	 * Maps the current row into a new entity. Nothing is validated or defaulted here, so each
	 * setter receives exactly what its getter returns.
	 */
	public static NotificationMessage map(ResultSet rs, Set<String> labels) throws SQLException {
		NotificationMessage n = new NotificationMessage();
		n.setId(getString(rs, labels, "id"));
		n.setApiObjetId(getString(rs, labels, "api_objet_id"));
		n.setStructureId(getString(rs, labels, "structure_id"));
		n.setUserId(getString(rs, labels, "user_id"));
		n.setSenderId(getString(rs, labels, "sender_id"));
		n.setType(getString(rs, labels, "type"));
		n.setLabel(getString(rs, labels, "label"));
		n.setTitle(getString(rs, labels, "title"));
		n.setSubtitle(getString(rs, labels, "subtitle"));
		n.setContent(getString(rs, labels, "content"));
		n.setRoute(getString(rs, labels, "route"));
		// The section_id setter keeps its snake_case name and is fed from the section_id column.
		n.setSection_id(getString(rs, labels, "section_id"));
		// see, opened and user_reminder_send are set straight from getBoolean, without the
		// Boolean.TRUE.equals collapse used for the client flags, so whatever the getter yields is
		// kept.
		n.setSee(getBoolean(rs, labels, "see"));
		n.setOpened(getBoolean(rs, labels, "opened"));
		n.setUserReminderSend(getBoolean(rs, labels, "user_reminder_send"));
		n.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		n.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		n.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		n.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return n;
	}
}
