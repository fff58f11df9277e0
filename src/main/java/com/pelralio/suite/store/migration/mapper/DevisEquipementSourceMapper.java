/*
 * Builds a DevisEquipement from the row a JDBC ResultSet currently points at, copying each source
 * column into the matching property for the migration. Each value is read through a
 * MigrationJdbcUtils helper. The helper chosen decides the Java type a column is read as: text,
 * double, integer, boolean, OffsetDateTime or a list of strings. Every helper gets the same
 * ResultSet and label set plus a literal snake_case column name. The equipement_type text goes
 * through MigrationEnums.parse with EquipementType.PRODUIT passed as its fallback argument.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.DevisEquipement;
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

public final class DevisEquipementSourceMapper {

	/**
	 * Private so the mapper is reached only through its static map method and never instantiated.
	 */
	private DevisEquipementSourceMapper() {
	}

	/**
	 * Reads only the current row: it never calls next, so the caller moves the cursor and calls
	 * map once per row. It returns a fresh object each call and lets any SQLException from a
	 * helper propagate. The quoted string, not the setter name, decides which column is read, so
	 * renaming a setter leaves the source column unchanged.
	 */
	public static DevisEquipement map(ResultSet rs, Set<String> labels) throws SQLException {
		DevisEquipement d = new DevisEquipement();
		d.setId(getString(rs, labels, "id"));
		d.setDevisId(getString(rs, labels, "devis_id"));
		d.setApiObjetId(getString(rs, labels, "api_objet_id"));
		d.setStructureId(getString(rs, labels, "structure_id"));
		d.setFourniseurId(getString(rs, labels, "fourniseur_id"));
		d.setCategoryId(getString(rs, labels, "category_id"));
		d.setUniteId(getString(rs, labels, "unite_id"));
		d.setGarantyId(getString(rs, labels, "garanty_id"));
		d.setSourceId(getString(rs, labels, "source_id"));
		d.setName(getString(rs, labels, "name"));
		d.setTrockName(getString(rs, labels, "trock_name"));
		d.setSubCategory(getString(rs, labels, "sub_category"));
		d.setCodeBar(getString(rs, labels, "code_bar"));
		d.setCodeNPIU(getString(rs, labels, "code_n_p_i_u"));
		d.setNumeroDeLot(getString(rs, labels, "numero_de_lot"));
		// Quantities and counts are read as doubles rather than integers, so fractional source
		// values are kept.
		d.setQteInitial(getDouble(rs, labels, "qte_initial"));
		d.setQteRestante(getDouble(rs, labels, "qte_restante"));
		d.setQteAlertStock(getDouble(rs, labels, "qte_alert_stock"));
		d.setNbreVente(getDouble(rs, labels, "nbre_vente"));
		d.setNbreArticleVendu(getDouble(rs, labels, "nbre_article_vendu"));
		d.setDescription(getString(rs, labels, "description"));
		d.setCategory(getString(rs, labels, "category"));
		d.setGaranty(getString(rs, labels, "garanty"));
		d.setUnite(getString(rs, labels, "unite"));
		d.setPrix(getDouble(rs, labels, "prix"));
		d.setPrixPromotion(getDouble(rs, labels, "prix_promotion"));
		d.setCostumPrix(getDouble(rs, labels, "costum_prix"));
		d.setRemisePrix(getDouble(rs, labels, "remise_prix"));
		d.setDebutPromotion(getOffsetDateTime(rs, labels, "debut_promotion"));
		d.setFinPromotion(getOffsetDateTime(rs, labels, "fin_promotion"));
		d.setMargeProduit(getDouble(rs, labels, "marge_produit"));
		d.setAvailableOnWeb(getBoolean(rs, labels, "available_on_web"));
		d.setNombreLivree(getDouble(rs, labels, "nombre_livree"));
		d.setPriority(getInteger(rs, labels, "priority"));
		d.setUrlMedia(getString(rs, labels, "url_media"));
		d.setServiceRangeType(getString(rs, labels, "service_range_type"));
		// The only column in this mapper read as a list, through getStringList instead of
		// getString.
		d.setDepartementList(getStringList(rs, labels, "departement_list"));
		d.setAlertPeremption(getInteger(rs, labels, "alert_peremption"));
		d.setPerimeAt(getOffsetDateTime(rs, labels, "perime_at"));
		// These three links, equipement_id, declinaison_id and qte_selectionne, are read here but
		// not by EquipementSourceMapper.
		d.setEquipementId(getString(rs, labels, "equipement_id"));
		d.setDeclinaisonId(getString(rs, labels, "declinaison_id"));
		d.setQteSelectionne(getDouble(rs, labels, "qte_selectionne"));
		d.setMontantMainOeuvre(getDouble(rs, labels, "montant_main_oeuvre"));
		// The raw text is fetched first with getString and then converted; the fallback enum value
		// is the third argument.
		d.setEquipementType(MigrationEnums.parse(EquipementType.class,
				getString(rs, labels, "equipement_type"), EquipementType.PRODUIT));
		// The version and the three timestamps are read last, but reads by column name do not
		// depend on this order.
		d.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		d.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		d.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		d.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return d;
	}
}
