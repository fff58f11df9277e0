/*
 * Maps one source price-history row onto a HistoriquePrix entity. It copies the current and
 * previous purchase and sale prices side by side, together with the equipement and employe names
 * stored next to their ids, the approvisionnement session id, the version and the timestamps.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.models.HistoriquePrix;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Historique des prix source → cible.
 */
public final class HistoriquePrixSourceMapper {

	/**
	 * Private constructor; the class only exposes map.
	 */
	private HistoriquePrixSourceMapper() {
	}

	/**
	 * Each call maps the row under the caller's cursor into a new entity.
	 */
	public static HistoriquePrix map(ResultSet rs, Set<String> labels) throws SQLException {
		HistoriquePrix h = new HistoriquePrix();
		h.setId(getString(rs, labels, "id"));
		h.setApprovisionnementSessionId(getString(rs, labels, "approvisionnement_session_id"));
		h.setApiObjetId(getString(rs, labels, "api_objet_id"));
		h.setStructureId(getString(rs, labels, "structure_id"));
		h.setEquipementId(getString(rs, labels, "equipement_id"));
		h.setEquipementName(getString(rs, labels, "equipement_name"));
		h.setEmployeName(getString(rs, labels, "employe_name"));
		h.setEmployerId(getString(rs, labels, "employer_id"));
		h.setPrixAchat(getDouble(rs, labels, "prix_achat"));
		h.setPrixVente(getDouble(rs, labels, "prix_vente"));
		// The previous prices are read from their own columns rather than looked up from earlier
		// rows. A purchase price change from 1000 to 1200 is therefore migrated exactly as stored,
		// as prix_achat_precedent 1000 and prix_achat 1200.
		h.setPrixAchatPrecedent(getDouble(rs, labels, "prix_achat_precedent"));
		h.setPrixVentePrecedent(getDouble(rs, labels, "prix_vente_precedent"));
		h.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		h.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		h.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		h.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return h;
	}
}
