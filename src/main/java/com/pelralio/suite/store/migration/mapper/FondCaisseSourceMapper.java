/*
 * Maps one source fond de caisse row onto a new FondCaisse entity through the MigrationJdbcUtils
 * getters. It copies the vendeur id, amounts, title, comment, version and timestamps, and parses
 * payement_type with a non-null fallback through MigrationEnums.parse.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.enums.PayementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Fonds de caisse source → cible.
 */
public final class FondCaisseSourceMapper {

	/**
	 * Private constructor; the class only offers the static map method.
	 */
	private FondCaisseSourceMapper() {
	}

	/**
	 * Reads the row the caller has positioned rs on and returns a new entity each time, passing
	 * the caller's labels to every getter.
	 */
	public static FondCaisse map(ResultSet rs, Set<String> labels) throws SQLException {
		FondCaisse f = new FondCaisse();
		f.setId(getString(rs, labels, "id"));
		f.setApiObjetId(getString(rs, labels, "api_objet_id"));
		f.setStructureId(getString(rs, labels, "structure_id"));
		f.setVendeurId(getString(rs, labels, "vendeur_id"));
		f.setMontantTotal(getDouble(rs, labels, "montant_total"));
		// payement_type falls back to ESPECE, as for transactions.
		f.setPayementType(MigrationEnums.parse(PayementType.class,
				getString(rs, labels, "payement_type"), PayementType.ESPECE));
		f.setTitre(getString(rs, labels, "titre"));
		// montant_initiale and montant_final are copied independently, and montant_total is not
		// derived from them here. A row with initial 100 and final 250 keeps those values whatever
		// montant_total holds.
		f.setMontantInitiale(getDouble(rs, labels, "montant_initiale"));
		f.setMontantFinal(getDouble(rs, labels, "montant_final"));
		f.setComment(getString(rs, labels, "comment"));
		f.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		f.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		f.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		f.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return f;
	}
}
