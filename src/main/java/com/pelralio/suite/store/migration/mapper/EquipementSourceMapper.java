/*
 * Builds an Equipement from the current row of a JDBC ResultSet during migration. Each column goes
 * through a MigrationJdbcUtils helper given the same ResultSet, label set and a literal snake_case
 * column name. The helper chosen fixes the Java type the value is read as. The column set is close
 * to that of the devis and facture line mappers, but this one reads devis_id and
 * montant_main_oeuvre and has no equipement_id or declinaison_id. The equipement_type text becomes
 * an EquipementType via MigrationEnums.parse, with PRODUIT as the fallback argument.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.Equipement;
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

public final class EquipementSourceMapper {

	/**
	 * Private constructor keeps the class static-only.
	 */
	private EquipementSourceMapper() {
	}

	/**
	 * Maps the row under the cursor without advancing it, so the caller drives iteration. It
	 * returns a new Equipement each call and passes any SQLException from a helper up unchanged.
	 */
	public static Equipement map(ResultSet rs, Set<String> labels) throws SQLException {
		Equipement e = new Equipement();
		e.setId(getString(rs, labels, "id"));
		e.setDevisId(getString(rs, labels, "devis_id"));
		// The labour amount sits on the equipment itself here, next to devis_id, rather than only
		// on a devis line.
		e.setMontantMainOeuvre(getDouble(rs, labels, "montant_main_oeuvre"));
		e.setApiObjetId(getString(rs, labels, "api_objet_id"));
		e.setStructureId(getString(rs, labels, "structure_id"));
		e.setFourniseurId(getString(rs, labels, "fourniseur_id"));
		e.setCategoryId(getString(rs, labels, "category_id"));
		e.setUniteId(getString(rs, labels, "unite_id"));
		e.setGarantyId(getString(rs, labels, "garanty_id"));
		e.setSourceId(getString(rs, labels, "source_id"));
		e.setName(getString(rs, labels, "name"));
		e.setTrockName(getString(rs, labels, "trock_name"));
		e.setSubCategory(getString(rs, labels, "sub_category"));
		e.setCodeBar(getString(rs, labels, "code_bar"));
		e.setCodeNPIU(getString(rs, labels, "code_n_p_i_u"));
		e.setNumeroDeLot(getString(rs, labels, "numero_de_lot"));
		// The selected quantity is read as a double, like every other quantity column in this
		// mapper.
		e.setQteSelectionne(getDouble(rs, labels, "qte_selectionne"));
		e.setQteInitial(getDouble(rs, labels, "qte_initial"));
		e.setQteRestante(getDouble(rs, labels, "qte_restante"));
		e.setQteAlertStock(getDouble(rs, labels, "qte_alert_stock"));
		e.setNbreVente(getDouble(rs, labels, "nbre_vente"));
		e.setNbreArticleVendu(getDouble(rs, labels, "nbre_article_vendu"));
		e.setDescription(getString(rs, labels, "description"));
		e.setCategory(getString(rs, labels, "category"));
		e.setGaranty(getString(rs, labels, "garanty"));
		e.setUnite(getString(rs, labels, "unite"));
		e.setPrix(getDouble(rs, labels, "prix"));
		e.setPrixPromotion(getDouble(rs, labels, "prix_promotion"));
		e.setCostumPrix(getDouble(rs, labels, "costum_prix"));
		e.setRemisePrix(getDouble(rs, labels, "remise_prix"));
		e.setDebutPromotion(getOffsetDateTime(rs, labels, "debut_promotion"));
		e.setFinPromotion(getOffsetDateTime(rs, labels, "fin_promotion"));
		e.setMargeProduit(getDouble(rs, labels, "marge_produit"));
		e.setAvailableOnWeb(getBoolean(rs, labels, "available_on_web"));
		e.setNombreLivree(getDouble(rs, labels, "nombre_livree"));
		e.setPriority(getInteger(rs, labels, "priority"));
		e.setUrlMedia(getString(rs, labels, "url_media"));
		// Same conversion as the other equipment mappers: the text from getString is parsed, and
		// PRODUIT is supplied as the fallback argument.
		e.setEquipementType(MigrationEnums.parse(EquipementType.class,
				getString(rs, labels, "equipement_type"), EquipementType.PRODUIT));
		e.setServiceRangeType(getString(rs, labels, "service_range_type"));
		// The list-valued column, read with getStringList rather than as a single string.
		e.setDepartementList(getStringList(rs, labels, "departement_list"));
		e.setAlertPeremption(getInteger(rs, labels, "alert_peremption"));
		e.setPerimeAt(getOffsetDateTime(rs, labels, "perime_at"));
		// Version and timestamps: create, update and delete times are all OffsetDateTime values,
		// so they keep their offset.
		e.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		e.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		e.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		e.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return e;
	}
}
