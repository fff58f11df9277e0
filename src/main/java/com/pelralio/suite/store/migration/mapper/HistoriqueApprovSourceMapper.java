/*
 * Turns one source historique d'approvisionnement row into a HistoriqueApprov entity. Links to the
 * approvisionnement session, equipement, employer and fourniseur are copied as id strings, and
 * prices, amounts and quantities are copied as doubles. type_payment is parsed with a null
 * fallback. The caller supplies the positioned ResultSet and the label set, and each call builds a
 * new entity.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.enums.TypePayment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Historique d'approvisionnement source → cible.
 */
public final class HistoriqueApprovSourceMapper {

	/**
	 * Private constructor for a static-only mapper.
	 */
	private HistoriqueApprovSourceMapper() {
	}

	/**
	 * Returns a new HistoriqueApprov for the current row; nothing is kept between calls.
	 */
	public static HistoriqueApprov map(ResultSet rs, Set<String> labels) throws SQLException {
		HistoriqueApprov h = new HistoriqueApprov();
		h.setId(getString(rs, labels, "id"));
		h.setApprovisionnementSessionId(getString(rs, labels, "approvisionnement_session_id"));
		h.setApiObjetId(getString(rs, labels, "api_objet_id"));
		h.setStructureId(getString(rs, labels, "structure_id"));
		h.setEquipementId(getString(rs, labels, "equipement_id"));
		h.setEmployerId(getString(rs, labels, "employer_id"));
		h.setFourniseurId(getString(rs, labels, "fourniseur_id"));
		h.setPrixAchat(getDouble(rs, labels, "prix_achat"));
		h.setPrixVente(getDouble(rs, labels, "prix_vente"));
		h.setNumeroDeLot(getString(rs, labels, "numero_de_lot"));
		// montant_a_paye and reste_a_paye are copied as read, and the remainder is not recomputed
		// from the amount due. A row with 500 due and 200 remaining stays 500 and 200.
		h.setMontantAPaye(getDouble(rs, labels, "montant_a_paye"));
		h.setResteApaye(getDouble(rs, labels, "reste_a_paye"));
		// type_payment is nullable in the entity, so an absent or unknown value stays null.
		h.setTypePayment(MigrationEnums.parse(TypePayment.class, getString(rs, labels, "type_payment"), null));
		h.setDateEcheance(getOffsetDateTime(rs, labels, "date_echeance"));
		// quantity_modifier and quantite_precedente both come from the source; the resulting stock
		// level is not computed here.
		h.setQuantityModifier(getDouble(rs, labels, "quantity_modifier"));
		h.setQuantitePrecedente(getDouble(rs, labels, "quantite_precedente"));
		h.setMotif(getString(rs, labels, "motif"));
		// perime_at is a separate timestamp from date_echeance, and each is read with
		// getOffsetDateTime on its own column.
		h.setPerimeAt(getOffsetDateTime(rs, labels, "perime_at"));
		h.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		h.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		h.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		h.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return h;
	}
}
