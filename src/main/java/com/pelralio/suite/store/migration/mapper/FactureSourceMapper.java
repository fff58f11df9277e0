/*
 * Builds a Facture from the current row of a JDBC ResultSet during migration. Ids, references and
 * amounts are copied column by column through MigrationJdbcUtils helpers, each given the same
 * ResultSet, label set and a literal column name. Two status columns are parsed into enums with
 * NON_PAYE and NON_LIVRE as fallback arguments. Payment types are built by MigrationPayementTypes
 * from the whole row, and from_resto is coerced to a definite boolean.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.migration.util.MigrationPayementTypes;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getBoolean;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

public final class FactureSourceMapper {

	private FactureSourceMapper() {
	}

	/**
	 * Reads only the row under the cursor; the caller advances it and calls map once per row. It
	 * returns a new Facture each time, and any SQLException propagates.
	 */
	public static Facture map(ResultSet rs, Set<String> labels) throws SQLException {
		Facture f = new Facture();
		f.setId(getString(rs, labels, "id"));
		f.setApiObjetId(getString(rs, labels, "api_objet_id"));
		f.setStructureId(getString(rs, labels, "structure_id"));
		f.setReference(getString(rs, labels, "reference"));
		f.setNoFacture(getString(rs, labels, "no_facture"));
		f.setCodePromo(getString(rs, labels, "code_promo"));
		f.setRecetteDescription(getString(rs, labels, "recette_description"));
		f.setTacheId(getString(rs, labels, "tache_id"));
		f.setDevisId(getString(rs, labels, "devis_id"));
		f.setClientId(getString(rs, labels, "client_id"));
		f.setVendeurId(getString(rs, labels, "vendeur_id"));
		f.setPrestataireId(getString(rs, labels, "prestataire_id"));
		f.setDepositaireId(getString(rs, labels, "depositaire_id"));
		f.setSpaceId(getString(rs, labels, "space_id"));
		// All monetary amounts, including totals, remaining balance and discount, are read as
		// doubles.
		f.setMontantTotal(getDouble(rs, labels, "montant_total"));
		f.setMontantTotalHt(getDouble(rs, labels, "montant_total_ht"));
		f.setResteApayer(getDouble(rs, labels, "reste_apayer"));
		f.setMontantMainOeuvre(getDouble(rs, labels, "montant_main_oeuvre"));
		f.setMontantMargeMateriel(getDouble(rs, labels, "montant_marge_materiel"));
		f.setMontantRecu(getDouble(rs, labels, "montant_recu"));
		f.setMontantRemis(getDouble(rs, labels, "montant_remis"));
		f.setRemise(getDouble(rs, labels, "remise"));
		// not_printed keeps whatever getBoolean returns, while from_resto below goes through
		// Boolean.TRUE.equals. There a null read becomes false, TRUE stays true and FALSE stays
		// false.
		f.setNotPrinted(getBoolean(rs, labels, "not_printed"));
		// NOT NULL in the target; an update copies every property, so an unread column would null it.
		f.setFromResto(Boolean.TRUE.equals(getBoolean(rs, labels, "from_resto")));
		// The status text is parsed with NON_PAYE as the fallback argument; the delivery status
		// below uses NON_LIVRE the same way.
		f.setFactureStatus(MigrationEnums.parse(FactureStatus.class,
				getString(rs, labels, "facture_status"), FactureStatus.NON_PAYE));
		f.setDeliveryStatus(MigrationEnums.parse(DeliveryStatus.class,
				getString(rs, labels, "delivery_status"), DeliveryStatus.NON_LIVRE));
		// Receives the ResultSet and label set themselves rather than one column value, so that
		// helper picks which columns it reads.
		f.setPayementTypes(MigrationPayementTypes.parse(rs, labels));
		f.setDateDeLivraison(getOffsetDateTime(rs, labels, "date_de_livraison"));
		f.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		f.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		f.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		f.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		// The deletion reason is read last as plain text next to delete_at; order does not matter
		// for reads by column name.
		f.setDeleteMotifDescription(getString(rs, labels, "delete_motif_description"));
		return f;
	}
}
