/*
 * Turns one source pannier_equipement row into a PannierEquipement entity. Links to pannier,
 * fourniseur, category, unite, garanty, source, equipement and declinaison are copied as id
 * strings, followed by the descriptive texts, stock counters, prices and promotion dates. Two
 * columns, note_produit and departement_list, are decoded into lists with getStringList, and
 * equipement_type falls back to PRODUIT. Like the other source mappers, it reads only the row
 * under the caller's cursor and builds a new entity on each call.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.PannierEquipement;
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

/**
 * Lignes pannier_equipement source → cible.
 */
public final class PannierEquipementSourceMapper {

	/**
	 * Private constructor for a static-only mapper.
	 */
	private PannierEquipementSourceMapper() {
	}

	/**
	 * Returns a new PannierEquipement for the current row, passing the caller's labels to every
	 * getter. No value is checked against the equipement or declinaison it references.
	 */
	public static PannierEquipement map(ResultSet rs, Set<String> labels) throws SQLException {
		PannierEquipement p = new PannierEquipement();
		p.setId(getString(rs, labels, "id"));
		p.setPannierId(getString(rs, labels, "pannier_id"));
		p.setApiObjetId(getString(rs, labels, "api_objet_id"));
		p.setStructureId(getString(rs, labels, "structure_id"));
		p.setFourniseurId(getString(rs, labels, "fourniseur_id"));
		p.setCategoryId(getString(rs, labels, "category_id"));
		p.setUniteId(getString(rs, labels, "unite_id"));
		p.setGarantyId(getString(rs, labels, "garanty_id"));
		p.setSourceId(getString(rs, labels, "source_id"));
		p.setName(getString(rs, labels, "name"));
		p.setTrockName(getString(rs, labels, "trock_name"));
		p.setSubCategory(getString(rs, labels, "sub_category"));
		p.setCodeBar(getString(rs, labels, "code_bar"));
		// The codeNPIU property is read from the column code_n_p_i_u, which has one underscore
		// before each capital letter of the property name.
		p.setCodeNPIU(getString(rs, labels, "code_n_p_i_u"));
		p.setNumeroDeLot(getString(rs, labels, "numero_de_lot"));
		// note_produit is a TEXT column holding a converted list, decoded the same way here.
		p.setNoteProduit(getStringList(rs, labels, "note_produit"));
		// The initial, remaining and alert quantities are copied independently, and qte_restante
		// is not recomputed from qte_initial and the sales counters. A row with 10 initial and 4
		// remaining keeps 10 and 4.
		p.setQteInitial(getDouble(rs, labels, "qte_initial"));
		p.setQteRestante(getDouble(rs, labels, "qte_restante"));
		p.setQteAlertStock(getDouble(rs, labels, "qte_alert_stock"));
		p.setNbreVente(getDouble(rs, labels, "nbre_vente"));
		p.setNbreArticleVendu(getDouble(rs, labels, "nbre_article_vendu"));
		p.setDescription(getString(rs, labels, "description"));
		p.setCategory(getString(rs, labels, "category"));
		p.setGaranty(getString(rs, labels, "garanty"));
		p.setUnite(getString(rs, labels, "unite"));
		// prix, prix_promotion, costum_prix and remise_prix are all kept as stored, and this
		// mapper does not choose which one applies. The debut and fin promotion dates are copied
		// without checking their order.
		p.setPrix(getDouble(rs, labels, "prix"));
		p.setPrixPromotion(getDouble(rs, labels, "prix_promotion"));
		p.setCostumPrix(getDouble(rs, labels, "costum_prix"));
		p.setRemisePrix(getDouble(rs, labels, "remise_prix"));
		p.setDebutPromotion(getOffsetDateTime(rs, labels, "debut_promotion"));
		p.setFinPromotion(getOffsetDateTime(rs, labels, "fin_promotion"));
		p.setMargeProduit(getDouble(rs, labels, "marge_produit"));
		p.setAvailableOnWeb(getBoolean(rs, labels, "available_on_web"));
		p.setNombreLivree(getDouble(rs, labels, "nombre_livree"));
		p.setPriority(getInteger(rs, labels, "priority"));
		p.setUrlMedia(getString(rs, labels, "url_media"));
		p.setServiceRangeType(getString(rs, labels, "service_range_type"));
		// departement_list goes through the same list getter as note_produit.
		p.setDepartementList(getStringList(rs, labels, "departement_list"));
		p.setAlertPeremption(getInteger(rs, labels, "alert_peremption"));
		p.setPerimeAt(getOffsetDateTime(rs, labels, "perime_at"));
		p.setEquipementId(getString(rs, labels, "equipement_id"));
		p.setDeclinaisonId(getString(rs, labels, "declinaison_id"));
		// qte_selectionne is read with getDouble like the stock counters above.
		p.setQteSelectionne(getDouble(rs, labels, "qte_selectionne"));
		// A missing or unrecognised equipement_type is given PRODUIT as its fallback, as in the
		// stock movement mapper.
		p.setEquipementType(MigrationEnums.parse(EquipementType.class,
				getString(rs, labels, "equipement_type"), EquipementType.PRODUIT));
		p.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		p.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		p.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		p.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return p;
	}
}
