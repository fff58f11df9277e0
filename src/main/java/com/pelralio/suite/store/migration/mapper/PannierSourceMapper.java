/*
 * Builds a Pannier from the current row of a JDBC ResultSet, copying identifiers, amounts,
 * statuses, payment types and timestamps column by column. Every scalar column goes through
 * MigrationJdbcUtils with the same rs and labels pair. The two status columns are turned into
 * enums by MigrationEnums.parse. The payment types are built by MigrationPayementTypes from the
 * whole row. The class is a static-only helper, and its single map method neither keeps state
 * between calls nor moves the cursor.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.migration.util.MigrationPayementTypes;
import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class PannierSourceMapper {
    /**
     * Private so the class cannot be instantiated; map is its only entry point.
     */
    private PannierSourceMapper() {
    }

    /**
     * Fills a fresh Pannier on each call, so two calls on the same row give two independent
     * objects. Any SQLException from a column read leaves map before the return, so the caller
     * never gets a half-filled Pannier. Column names are snake_case forms of the setter names, for
     * example montant_total_ht for setMontantTotalHt.
     */
    public static Pannier map(ResultSet rs, Set<String> labels) throws SQLException {
        Pannier target = new Pannier();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        target.setReference(MigrationJdbcUtils.getString(rs, labels, "reference"));
        target.setClientId(MigrationJdbcUtils.getString(rs, labels, "client_id"));
        target.setSpaceId(MigrationJdbcUtils.getString(rs, labels, "space_id"));
        target.setVendeurId(MigrationJdbcUtils.getString(rs, labels, "vendeur_id"));
        target.setPrestataireId(MigrationJdbcUtils.getString(rs, labels, "prestataire_id"));
        // The six amount columns, from montant_total down to remise, are all read as doubles
        // through getDouble.
        target.setMontantTotal(MigrationJdbcUtils.getDouble(rs, labels, "montant_total"));
        target.setMontantTotalHt(MigrationJdbcUtils.getDouble(rs, labels, "montant_total_ht"));
        target.setResteApayer(MigrationJdbcUtils.getDouble(rs, labels, "reste_apayer"));
        target.setMontantRecu(MigrationJdbcUtils.getDouble(rs, labels, "montant_recu"));
        target.setMontantRemis(MigrationJdbcUtils.getDouble(rs, labels, "montant_remis"));
        target.setRemise(MigrationJdbcUtils.getDouble(rs, labels, "remise"));
        target.setCaisseUserId(MigrationJdbcUtils.getString(rs, labels, "caisse_user_id"));
        // The raw text of facture_status goes through MigrationEnums.parse with
        // FactureStatus.EN_ATTENTE as the third argument. delivery_status below follows the same
        // pattern with DeliveryStatus.NON_LIVRE.
        target.setFactureStatus(MigrationEnums.parse(FactureStatus.class, MigrationJdbcUtils.getString(rs, labels, "facture_status"), FactureStatus.EN_ATTENTE));
        target.setDeliveryStatus(MigrationEnums.parse(DeliveryStatus.class, MigrationJdbcUtils.getString(rs, labels, "delivery_status"), DeliveryStatus.NON_LIVRE));
        // Unlike every other field, this one is not tied to a single named column here:
        // MigrationPayementTypes.parse gets the whole rs and labels and builds the value itself.
        target.setPayementTypes(MigrationPayementTypes.parse(rs, labels));
        target.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        target.setDateDeLivraison(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "date_de_livraison"));
        // suite_data_version is read as an Integer, and the three lifecycle timestamps that follow
        // are read as OffsetDateTime.
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        target.setCurrentSessionId(MigrationJdbcUtils.getString(rs, labels, "current_session_id"));
        return target;
    }
}
