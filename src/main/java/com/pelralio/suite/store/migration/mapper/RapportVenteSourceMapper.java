/*
 * Builds a RapportVente from the current row of a JDBC ResultSet, carrying the cash-register
 * amounts, the opening and closing times, the author and the file URL. Scalar fields come from
 * MigrationJdbcUtils reads on the shared rs and labels. The four selection lists are not read from
 * the row at all: each is set to a new empty list. The class is a stateless static helper.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.RapportVente;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

public final class RapportVenteSourceMapper {
    /**
     * Private constructor; the class is used only through map.
     */
    private RapportVenteSourceMapper() {
    }

    /**
     * Creates a new RapportVente per call. The cash-register amounts montant_caisse,
     * montant_reel_caisse and montant_fond_de_caisse are read as doubles and stored independently,
     * with no difference computed here.
     */
    public static RapportVente map(ResultSet rs, Set<String> labels) throws SQLException {
        RapportVente target = new RapportVente();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        target.setUserId(MigrationJdbcUtils.getString(rs, labels, "user_id"));
        target.setFaitPar(MigrationJdbcUtils.getString(rs, labels, "fait_par"));
        target.setFileUrl(MigrationJdbcUtils.getString(rs, labels, "file_url"));
        target.setMontantCaisse(MigrationJdbcUtils.getDouble(rs, labels, "montant_caisse"));
        target.setMontantReelCaisse(MigrationJdbcUtils.getDouble(rs, labels, "montant_reel_caisse"));
        target.setMontantFondDeCaisse(MigrationJdbcUtils.getDouble(rs, labels, "montant_fond_de_caisse"));
        target.setDateOuvertureCaisse(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "date_ouverture_caisse"));
        target.setDateFermetureCaisse(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "date_fermeture_caisse"));
        // Each call allocates four separate empty ArrayLists, so no two reports share a list
        // instance, and adding to one report's selections cannot affect another's.
        target.setSelectedDepartementIds(new ArrayList<>());
        target.setSelectedCategoryIds(new ArrayList<>());
        target.setSelectedUserIds(new ArrayList<>());
        target.setSelectedClientIds(new ArrayList<>());
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
