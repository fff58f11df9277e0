/*
 * Builds an Addition (an invoice) from one source row. Amounts are read as nullable doubles, ids
 * and text as nullable strings, and timestamps as OffsetDateTime values based on UTC, all through
 * MigrationJdbcUtils, so columns missing from the row leave the field null. Invoice and delivery
 * status go to MigrationEnums with EN_ATTENTE and NON_LIVRE passed alongside. Payment types are
 * built by MigrationPayementTypes from the whole row.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.migration.util.MigrationPayementTypes;
import com.pelralio.suite.store.models.Addition;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Additions (factures) source → cible.
 */
public final class AdditionSourceMapper {

    private AdditionSourceMapper() {}

    /**
     * The signature matches MigrationJdbcQuery.RowMapperWithLabels, so this method can be the
     * mapper passed to fetchAll.
     */
    public static Addition map(ResultSet rs, Set<String> labels) throws SQLException {
        Addition a = new Addition();
        a.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        a.setFactureId(MigrationJdbcUtils.getString(rs, labels, "facture_id"));
        a.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        a.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        a.setReference(MigrationJdbcUtils.getString(rs, labels, "reference"));
        a.setClientId(MigrationJdbcUtils.getString(rs, labels, "client_id"));
        a.setSpaceId(MigrationJdbcUtils.getString(rs, labels, "space_id"));
        a.setVendeurId(MigrationJdbcUtils.getString(rs, labels, "vendeur_id"));
        a.setPrestataireId(MigrationJdbcUtils.getString(rs, labels, "prestataire_id"));
        // getDouble returns null for NULL, so a missing amount stays distinct from an amount of
        // zero.
        a.setMontantTotal(MigrationJdbcUtils.getDouble(rs, labels, "montant_total"));
        a.setMontantTotalHt(MigrationJdbcUtils.getDouble(rs, labels, "montant_total_ht"));
        a.setResteApayer(MigrationJdbcUtils.getDouble(rs, labels, "reste_apayer"));
        a.setMontantRecu(MigrationJdbcUtils.getDouble(rs, labels, "montant_recu"));
        a.setMontantRemis(MigrationJdbcUtils.getDouble(rs, labels, "montant_remis"));
        a.setRemise(MigrationJdbcUtils.getDouble(rs, labels, "remise"));
        a.setCaisseUserId(MigrationJdbcUtils.getString(rs, labels, "caisse_user_id"));
        // The raw facture_status text, null when the column is missing, goes to
        // MigrationEnums.parse with FactureStatus.EN_ATTENTE.
        a.setFactureStatus(MigrationEnums.parse(FactureStatus.class,
                MigrationJdbcUtils.getString(rs, labels, "facture_status"), FactureStatus.EN_ATTENTE));
        a.setDeliveryStatus(MigrationEnums.parse(DeliveryStatus.class,
                MigrationJdbcUtils.getString(rs, labels, "delivery_status"), DeliveryStatus.NON_LIVRE));
        // The result set and labels are passed instead of one value, so MigrationPayementTypes
        // reads whichever columns it needs from the current row.
        a.setPayementTypes(MigrationPayementTypes.parse(rs, labels));
        a.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        a.setDateDeLivraison(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "date_de_livraison"));
        a.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        a.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        a.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        // A NULL or missing delete_at is read from deleted_at instead when that column exists.
        a.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        a.setPanierId(MigrationJdbcUtils.getString(rs, labels, "panier_id"));
        a.setCurrentSessionId(MigrationJdbcUtils.getString(rs, labels, "current_session_id"));
        return a;
    }
}
