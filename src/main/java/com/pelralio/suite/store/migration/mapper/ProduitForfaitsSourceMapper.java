/*
 * Builds a ProduitForfaits from the current row of a JDBC ResultSet, linking an equipement to a
 * forfait along with quantities, pricing, media and an equipement type. Each column goes through
 * MigrationJdbcUtils with the shared rs and labels. The equipement type is mapped to an enum by
 * MigrationEnums.parse. The class holds no state, so concurrent calls on different result sets do
 * not interact.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class ProduitForfaitsSourceMapper {
    /**
     * Private constructor keeps this a static-only helper.
     */
    private ProduitForfaitsSourceMapper() {
    }

    /**
     * Returns a new ProduitForfaits per call, with every field taken from the current row. map
     * itself does not advance rs, so the caller iterates the rows.
     */
    public static ProduitForfaits map(ResultSet rs, Set<String> labels) throws SQLException {
        ProduitForfaits target = new ProduitForfaits();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setEquipementId(MigrationJdbcUtils.getString(rs, labels, "equipement_id"));
        target.setForfaitId(MigrationJdbcUtils.getString(rs, labels, "forfait_id"));
        // Quantities (qte_selectionne, qte_alert_stock, and nombre_livree below) are doubles, so
        // fractional quantities pass through unchanged.
        target.setQteSelectionne(MigrationJdbcUtils.getDouble(rs, labels, "qte_selectionne"));
        target.setQteAlertStock(MigrationJdbcUtils.getDouble(rs, labels, "qte_alert_stock"));
        target.setName(MigrationJdbcUtils.getString(rs, labels, "name"));
        target.setCodeBar(MigrationJdbcUtils.getString(rs, labels, "code_bar"));
        // The column name splits every capital of codeNPIU with an underscore, giving code_n_p_i_u
        // rather than code_npiu.
        target.setCodeNPIU(MigrationJdbcUtils.getString(rs, labels, "code_n_p_i_u"));
        target.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        target.setCategory(MigrationJdbcUtils.getString(rs, labels, "category"));
        target.setUnite(MigrationJdbcUtils.getString(rs, labels, "unite"));
        target.setPrix(MigrationJdbcUtils.getDouble(rs, labels, "prix"));
        target.setCostumPrix(MigrationJdbcUtils.getDouble(rs, labels, "costum_prix"));
        target.setUrlMedia(MigrationJdbcUtils.getString(rs, labels, "url_media"));
        target.setNombreLivree(MigrationJdbcUtils.getDouble(rs, labels, "nombre_livree"));
        // equipement_type goes through MigrationEnums.parse with EquipementType.PRODUIT as the
        // third argument.
        target.setEquipementType(MigrationEnums.parse(EquipementType.class, MigrationJdbcUtils.getString(rs, labels, "equipement_type"), EquipementType.PRODUIT));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
