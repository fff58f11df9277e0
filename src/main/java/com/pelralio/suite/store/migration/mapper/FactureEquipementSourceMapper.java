/*
 * Builds a FactureEquipement, one invoice line, from the current row of a JDBC ResultSet during
 * migration. Each column goes through a MigrationJdbcUtils helper with the same ResultSet, label
 * set and a literal snake_case column name. The helper's type sets how the value is read. It
 * shares most product columns with the Equipement and DevisEquipement mappers and adds
 * invoice-specific ones: tva_vente, facture_id and parent_facture_equipement_id. The
 * equipement_type text is parsed into an EquipementType with PRODUIT as the fallback argument.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getBoolean;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getStringList;

public final class FactureEquipementSourceMapper {

	/**
	 * Private so the class is used only through map.
	 */
	private FactureEquipementSourceMapper() {
	}

	/**
	 * Reads the row under the cursor and never calls next; the caller loops and calls map once per
	 * row. It returns a new FactureEquipement each call, and SQLException from any helper reaches
	 * the caller.
	 */
	public static FactureEquipement map(ResultSet rs, Set<String> labels) throws SQLException {
		FactureEquipement f = new FactureEquipement();
		f.setId(getString(rs, labels, "id"));
		f.setApiObjetId(getString(rs, labels, "api_objet_id"));
		f.setStructureId(getString(rs, labels, "structure_id"));
		f.setFourniseurId(getString(rs, labels, "fourniseur_id"));
		f.setCategoryId(getString(rs, labels, "category_id"));
		f.setUniteId(getString(rs, labels, "unite_id"));
		f.setGarantyId(getString(rs, labels, "garanty_id"));
		f.setSourceId(getString(rs, labels, "source_id"));
		f.setName(getString(rs, labels, "name"));
		f.setTrockName(getString(rs, labels, "trock_name"));
		f.setSubCategory(getString(rs, labels, "sub_category"));
		f.setCodeBar(getString(rs, labels, "code_bar"));
		f.setCodeNPIU(getString(rs, labels, "code_n_p_i_u"));
		f.setNumeroDeLot(getString(rs, labels, "numero_de_lot"));
		f.setQteInitial(getDouble(rs, labels, "qte_initial"));
		f.setQteRestante(getDouble(rs, labels, "qte_restante"));
		f.setQteAlertStock(getDouble(rs, labels, "qte_alert_stock"));
		f.setNbreVente(getDouble(rs, labels, "nbre_vente"));
		f.setNbreArticleVendu(getDouble(rs, labels, "nbre_article_vendu"));
		f.setDescription(getString(rs, labels, "description"));
		f.setCategory(getString(rs, labels, "category"));
		f.setGaranty(getString(rs, labels, "garanty"));
		f.setUnite(getString(rs, labels, "unite"));
		f.setPrix(getDouble(rs, labels, "prix"));
		f.setPrixPromotion(getDouble(rs, labels, "prix_promotion"));
		f.setCostumPrix(getDouble(rs, labels, "costum_prix"));
		f.setRemisePrix(getDouble(rs, labels, "remise_prix"));
		f.setDebutPromotion(getOffsetDateTime(rs, labels, "debut_promotion"));
		f.setFinPromotion(getOffsetDateTime(rs, labels, "fin_promotion"));
		f.setMargeProduit(getDouble(rs, labels, "marge_produit"));
		// tva_vente is read here and by neither the Equipement nor the DevisEquipement mapper.
		f.setTvaVente(getDouble(rs, labels, "tva_vente"));
		f.setAvailableOnWeb(getBoolean(rs, labels, "available_on_web"));
		f.setNombreLivree(getDouble(rs, labels, "nombre_livree"));
		f.setPriority(getInteger(rs, labels, "priority"));
		f.setUrlMedia(getString(rs, labels, "url_media"));
		f.setServiceRangeType(getString(rs, labels, "service_range_type"));
		f.setDepartementList(getStringList(rs, labels, "departement_list"));
		f.setAlertPeremption(getInteger(rs, labels, "alert_peremption"));
		f.setPerimeAt(getOffsetDateTime(rs, labels, "perime_at"));
		// The owning invoice id, and on the next line the id of another FactureEquipement this
		// line points to as its parent. Both are copied as plain strings, with no lookup.
		f.setFactureId(getString(rs, labels, "facture_id"));
		f.setParentFactureEquipementId(getString(rs, labels, "parent_facture_equipement_id"));
		f.setEquipementId(getString(rs, labels, "equipement_id"));
		// Unlike Equipement and DevisEquipement, this mapper does not read montant_main_oeuvre or
		// declinaison_id.
		f.setQteSelectionne(getDouble(rs, labels, "qte_selectionne"));
		// The text is fetched with getString, then parsed; the third argument is the fallback enum
		// value.
		f.setEquipementType(MigrationEnums.parse(EquipementType.class,
				getString(rs, labels, "equipement_type"), EquipementType.PRODUIT));
		f.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		f.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		f.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		f.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return f;
	}
}
