/*
 * Builds a DevisClient entity from the current row of a source result set, column by column,
 * through the shared MigrationJdbcUtils getters and the label set supplied by the caller. Client,
 * vendeur, prestataire, depositaire, space and tache links are copied as plain id strings. Two
 * status columns are parsed with non-null fallbacks through MigrationEnums.parse, and note_client
 * is decoded as a list of strings.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.DevisStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getBoolean;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getStringList;

/**
 * Devis client source → cible. Only the stored columns are read; the lazy relations and transient
 * lists are left unset.
 */
public final class DevisClientSourceMapper {

	/**
	 * Private constructor; only the static map method is meant to be used.
	 */
	private DevisClientSourceMapper() {
	}

	/**
	 * Maps only the row under the caller's cursor and returns a new DevisClient for each call.
	 */
	public static DevisClient map(ResultSet rs, Set<String> labels) throws SQLException {
		DevisClient d = new DevisClient();
		d.setId(getString(rs, labels, "id"));
		d.setApiObjetId(getString(rs, labels, "api_objet_id"));
		d.setStructureId(getString(rs, labels, "structure_id"));
		d.setReference(getString(rs, labels, "reference"));
		d.setNoFacture(getString(rs, labels, "no_facture"));
		d.setCodePromo(getString(rs, labels, "code_promo"));
		d.setRecetteDescription(getString(rs, labels, "recette_description"));
		d.setTacheId(getString(rs, labels, "tache_id"));
		d.setLabel(getString(rs, labels, "label"));
		d.setClientId(getString(rs, labels, "client_id"));
		d.setVendeurId(getString(rs, labels, "vendeur_id"));
		d.setPrestataireId(getString(rs, labels, "prestataire_id"));
		d.setDepositaireId(getString(rs, labels, "depositaire_id"));
		d.setSpaceId(getString(rs, labels, "space_id"));
		// Totals, remaining balance, labour, material margin and received and returned amounts are
		// each copied independently. reste_apayer is not recomputed from montant_total and
		// montant_recu, so a source row with 1000 total, 400 received and 700 remaining keeps 700.
		d.setMontantTotal(getDouble(rs, labels, "montant_total"));
		d.setMontantTotalHt(getDouble(rs, labels, "montant_total_ht"));
		d.setResteApayer(getDouble(rs, labels, "reste_apayer"));
		d.setMontantMainOeuvre(getDouble(rs, labels, "montant_main_oeuvre"));
		d.setMontantMargeMateriel(getDouble(rs, labels, "montant_marge_materiel"));
		d.setMontantRecu(getDouble(rs, labels, "montant_recu"));
		d.setMontantRemis(getDouble(rs, labels, "montant_remis"));
		d.setRemise(getDouble(rs, labels, "remise"));
		// en_attente and not_printed receive whatever getBoolean returns, with no
		// Boolean.TRUE.equals collapse as in the client mapper.
		d.setEnAttente(getBoolean(rs, labels, "en_attente"));
		d.setNotPrinted(getBoolean(rs, labels, "not_printed"));
		// Absent or unknown statuses become NON_PAYE and NON_LIVRE, as for factures.
		d.setDevisStatus(MigrationEnums.parse(DevisStatus.class,
				getString(rs, labels, "devis_status"), DevisStatus.NON_PAYE));
		d.setDeliveryStatus(MigrationEnums.parse(DeliveryStatus.class,
				getString(rs, labels, "delivery_status"), DeliveryStatus.NON_LIVRE));
		d.setDateDeLivraison(getOffsetDateTime(rs, labels, "date_de_livraison"));
		d.setDeletedBy(getString(rs, labels, "deleted_by"));
		d.setDeleteMotifDescription(getString(rs, labels, "delete_motif_description"));
		// note_client is turned into a list by getStringList, the same getter the pannier mapper
		// uses for its list columns.
		d.setNoteClient(getStringList(rs, labels, "note_client"));
		d.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		d.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		d.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		// The version and timestamps come from the source row unchanged.
		d.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return d;
	}
}
