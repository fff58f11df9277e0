/*
 * Empties a database table on admin request with a raw TRUNCATE ... CASCADE through JdbcTemplate.
 * truncateTableCascade runs four checks in order before executing. The trimmed, lowercased name
 * must use only lowercase letters, digits and underscores. It must not be in the protected set,
 * and the confirmation text must equal it ignoring case and surrounding spaces. Last, the table
 * must exist in the public schema.
 */
package com.pelralio.suite.store.admin.service;

import java.util.Locale;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AdminDatabaseTableAdminService {

	/**
	 * The entries are lowercase because isProtectedTable lowercases its input before the lookup.
	 */
	private static final Set<String> PROTECTED_TABLES = Set.of(
			"shedlock",
			"spring_session",
			"spring_session_attributes",
			"admin_account",
			"admin_role",
			"admin_account_role",
			"databasechangelog",
			"databasechangeloglock",
			"sync_metadata",
			"sync_local_context",
			"sync_manual_conflict",
			"app_startup_migration");

	private final JdbcTemplate jdbcTemplate;

	public AdminDatabaseTableAdminService(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public static boolean matchesTableConfirmation(String tableName, String entered) {
		if (!StringUtils.hasText(tableName) || entered == null) {
			return false;
		}
		// Both sides are trimmed and compared ignoring case, so a confirmation of " Orders "
		// matches the table name "orders".
		return tableName.trim().equalsIgnoreCase(entered.trim());
	}

	public boolean isProtectedTable(String tableName) {
		if (!StringUtils.hasText(tableName)) {
			// A missing or blank name is reported as protected.
			return true;
		}
		return PROTECTED_TABLES.contains(tableName.trim().toLowerCase(Locale.ROOT));
	}

	public boolean tableExists(String tableName) {
		String safe = normalizeTableName(tableName);
		Integer count = jdbcTemplate.queryForObject(
				"""
				SELECT COUNT(*) FROM information_schema.tables
				WHERE table_schema = 'public' AND table_name = ?
				""",
				Integer.class, safe);
		return count != null && count > 0;
	}

	@Transactional
	public void truncateTableCascade(String tableName, String confirmation) {
		String safe = normalizeTableName(tableName);
		if (isProtectedTable(safe)) {
			throw new IllegalArgumentException("Cette table est protégée et ne peut pas être vidée.");
		}
		if (!matchesTableConfirmation(safe, confirmation)) {
			throw new IllegalArgumentException(
					"Le texte de confirmation doit correspondre exactement au nom de la table.");
		}
		if (!tableExists(safe)) {
			throw new IllegalArgumentException("Table introuvable : " + safe);
		}
		// In PostgreSQL, CASCADE also empties every table that references this one through a
		// foreign key.
		jdbcTemplate.execute("TRUNCATE TABLE \"" + safe.replace("\"", "\"\"") + "\" CASCADE");
	}

	private static String normalizeTableName(String tableName) {
		// A null name fails here with NullPointerException rather than with the
		// IllegalArgumentException below.
		String t = tableName.trim().toLowerCase(Locale.ROOT);
		if (!t.matches("[a-z0-9_]+")) {
			throw new IllegalArgumentException("Nom de table invalide.");
		}
		return t;
	}
}
