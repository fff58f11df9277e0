/*
 * Builds an AdditionEquipements from one source row of addition_equipement. Each field is read by
 * its column name through MigrationJdbcUtils, so a missing column or SQL NULL leaves the field
 * null, except departement_list, which becomes an empty list. Quantities, prices and counters come
 * as nullable Double, priority and alert_peremption as nullable Integer, and available_on_web as a
 * nullable Boolean. Temporal columns become OffsetDateTime values based on UTC.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.AdditionEquipements;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Lignes addition_equipement source → cible.
 */
public final class AdditionEquipementSourceMapper {

    private AdditionEquipementSourceMapper() {}

    /**
     * The signature matches MigrationJdbcQuery.RowMapperWithLabels, so the method can be passed to
     * fetchAll as the row mapper.
     */
    public static AdditionEquipements map(ResultSet rs, Set<String> labels) throws SQLException {
        AdditionEquipements d = new AdditionEquipements();
        d.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        d.setAdditionId(MigrationJdbcUtils.getString(rs, labels, "addition_id"));
        d.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        d.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        d.setFourniseurId(MigrationJdbcUtils.getString(rs, labels, "fourniseur_id"));
        d.setCategoryId(MigrationJdbcUtils.getString(rs, labels, "category_id"));
        d.setUniteId(MigrationJdbcUtils.getString(rs, labels, "unite_id"));
        d.setGarantyId(MigrationJdbcUtils.getString(rs, labels, "garanty_id"));
        d.setSourceId(MigrationJdbcUtils.getString(rs, labels, "source_id"));
        d.setName(MigrationJdbcUtils.getString(rs, labels, "name"));
        d.setTrockName(MigrationJdbcUtils.getString(rs, labels, "trock_name"));
        d.setSubCategory(MigrationJdbcUtils.getString(rs, labels, "sub_category"));
        d.setCodeBar(MigrationJdbcUtils.getString(rs, labels, "code_bar"));
        // hasColumn compares lowercased names, so only the spelling and underscores must match the
        // source column label, not its case.
        d.setCodeNPIU(MigrationJdbcUtils.getString(rs, labels, "code_n_p_i_u"));
        d.setNumeroDeLot(MigrationJdbcUtils.getString(rs, labels, "numero_de_lot"));
        // Quantities use getDouble rather than getDoubleOrZero, so NULL stays null in the entity
        // instead of becoming 0.0, unlike the Abonnement counters.
        d.setQteInitial(MigrationJdbcUtils.getDouble(rs, labels, "qte_initial"));
        d.setQteRestante(MigrationJdbcUtils.getDouble(rs, labels, "qte_restante"));
        d.setQteAlertStock(MigrationJdbcUtils.getDouble(rs, labels, "qte_alert_stock"));
        d.setNbreVente(MigrationJdbcUtils.getDouble(rs, labels, "nbre_vente"));
        d.setNbreArticleVendu(MigrationJdbcUtils.getDouble(rs, labels, "nbre_article_vendu"));
        d.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        d.setCategory(MigrationJdbcUtils.getString(rs, labels, "category"));
        d.setGaranty(MigrationJdbcUtils.getString(rs, labels, "garanty"));
        d.setUnite(MigrationJdbcUtils.getString(rs, labels, "unite"));
        d.setPrix(MigrationJdbcUtils.getDouble(rs, labels, "prix"));
        d.setPrixPromotion(MigrationJdbcUtils.getDouble(rs, labels, "prix_promotion"));
        d.setCostumPrix(MigrationJdbcUtils.getDouble(rs, labels, "costum_prix"));
        d.setRemisePrix(MigrationJdbcUtils.getDouble(rs, labels, "remise_prix"));
        // Each temporal read scans the metadata for the column's index, then tries a typed read
        // before the generic conversion.
        d.setDebutPromotion(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "debut_promotion"));
        d.setFinPromotion(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "fin_promotion"));
        d.setMargeProduit(MigrationJdbcUtils.getDouble(rs, labels, "marge_produit"));
        // SQL NULL stays null rather than false, because getBoolean checks wasNull.
        d.setAvailableOnWeb(MigrationJdbcUtils.getBoolean(rs, labels, "available_on_web"));
        d.setNombreLivree(MigrationJdbcUtils.getDouble(rs, labels, "nombre_livree"));
        d.setPriority(MigrationJdbcUtils.getInteger(rs, labels, "priority"));
        d.setUrlMedia(MigrationJdbcUtils.getString(rs, labels, "url_media"));
        d.setServiceRangeType(MigrationJdbcUtils.getString(rs, labels, "service_range_type"));
        // Accepts either a SQL array or text handed to StringListConverter; a missing column or
        // NULL gives an empty list, never null.
        d.setDepartementList(MigrationJdbcUtils.getStringList(rs, labels, "departement_list"));
        d.setAlertPeremption(MigrationJdbcUtils.getInteger(rs, labels, "alert_peremption"));
        d.setPerimeAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "perime_at"));
        d.setEquipementId(MigrationJdbcUtils.getString(rs, labels, "equipement_id"));
        d.setQteSelectionne(MigrationJdbcUtils.getDouble(rs, labels, "qte_selectionne"));
        // The raw equipement_type text, null when the column is missing, goes to
        // MigrationEnums.parse together with EquipementType.PRODUIT.
        d.setEquipementType(MigrationEnums.parse(
                EquipementType.class,
                MigrationJdbcUtils.getString(rs, labels, "equipement_type"),
                EquipementType.PRODUIT));
        d.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        d.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        d.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        // A NULL or missing delete_at is read from deleted_at instead when that column exists.
        d.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return d;
    }
}
