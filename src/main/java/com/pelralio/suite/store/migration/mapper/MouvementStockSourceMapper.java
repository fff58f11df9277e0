/*
 * Builds a MouvementStock entity from the current source row. Links to equipement, declinaison,
 * client, category, employer and historique approv are copied as id strings, and the quantity,
 * prices and margin as doubles. Three enum columns go through MigrationEnums.parse: the movement
 * type and reason with a null fallback, and equipement_type falling back to PRODUIT.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Mouvements de stock source → cible.
 */
public final class MouvementStockSourceMapper {

	/**
	 * Private constructor for a static-only mapper.
	 */
	private MouvementStockSourceMapper() {
	}

	/**
	 * Builds and returns a new entity for each call, from the row the cursor is on.
	 */
	public static MouvementStock map(ResultSet rs, Set<String> labels) throws SQLException {
		MouvementStock m = new MouvementStock();
		m.setId(getString(rs, labels, "id"));
		m.setApiObjetId(getString(rs, labels, "api_objet_id"));
		m.setStructureId(getString(rs, labels, "structure_id"));
		m.setEquipementId(getString(rs, labels, "equipement_id"));
		m.setDeclinaisonId(getString(rs, labels, "declinaison_id"));
		m.setClientId(getString(rs, labels, "client_id"));
		m.setCategoryId(getString(rs, labels, "category_id"));
		m.setEmployerId(getString(rs, labels, "employer_id"));
		// quantite is copied as stored, sign included; the direction of the movement is carried by
		// mouvement_type and is not inferred from the quantity.
		m.setQuantite(getDouble(rs, labels, "quantite"));
		m.setNumeroDeLot(getString(rs, labels, "numero_de_lot"));
		m.setHistoriqueApprovId(getString(rs, labels, "historique_approv_id"));
		m.setReference(getString(rs, labels, "reference"));
		m.setMotif(getString(rs, labels, "motif"));
		m.setPrixAchat(getDouble(rs, labels, "prix_achat"));
		m.setPrixVente(getDouble(rs, labels, "prix_vente"));
		// marge_produit is read from its own column and not computed as prix_vente minus
		// prix_achat. Prices of 1500 and 1000 with a stored margin of 400 therefore keep the
		// margin at 400.
		m.setMargeProduit(getDouble(rs, labels, "marge_produit"));
		// The direction and reason of a movement have no safe default: an unknown value stays null
		// and the row is reported as an error by the non-null columns rather than guessed.
		m.setMouvementRaisonType(MigrationEnums.parse(MouvementStockRaisonType.class,
				getString(rs, labels, "mouvement_raison_type"), null));
		m.setMouvementType(MigrationEnums.parse(MouvementStockType.class,
				getString(rs, labels, "mouvement_type"), null));
		// Unlike the two columns above, equipement_type gets PRODUIT as its fallback, the same one
		// the pannier mapper passes.
		m.setEquipementType(MigrationEnums.parse(EquipementType.class,
				getString(rs, labels, "equipement_type"), EquipementType.PRODUIT));
		m.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
		m.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
		m.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
		m.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
		return m;
	}
}
