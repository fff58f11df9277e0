/*
 * Reads the current row of a source ResultSet into a new Transaction. It copies ids, names, the
 * amount and timestamps through MigrationJdbcUtils and turns two text columns into enums through
 * MigrationEnums.parse. The caller supplies rs positioned on a row and the label set that the
 * getters use.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class TransactionSourceMapper {

    private TransactionSourceMapper() {}

    public static Transaction map(ResultSet rs, Set<String> labels) throws SQLException {
        Transaction t = new Transaction();
        t.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        t.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        t.setComment(MigrationJdbcUtils.getString(rs, labels, "comment"));
        t.setSenderName(MigrationJdbcUtils.getString(rs, labels, "sender_name"));
        t.setReceiverName(MigrationJdbcUtils.getString(rs, labels, "receiver_name"));
        t.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        t.setFactureId(MigrationJdbcUtils.getString(rs, labels, "facture_id"));
        // The facture_status text goes through MigrationEnums.parse, with EN_ATTENTE passed as the
        // fallback constant for FactureStatus.
        t.setFactureStatus(MigrationEnums.parse(FactureStatus.class, MigrationJdbcUtils.getString(rs, labels, "facture_status"), FactureStatus.EN_ATTENTE));
        t.setReceiverId(MigrationJdbcUtils.getString(rs, labels, "receiver_id"));
        t.setSenderId(MigrationJdbcUtils.getString(rs, labels, "sender_id"));
        t.setPrestataireId(MigrationJdbcUtils.getString(rs, labels, "prestataire_id"));
        t.setBonRembourssementId(MigrationJdbcUtils.getString(rs, labels, "bon_rembourssement_id"));
        // montant is copied as getDouble reads it, with no rounding or sign change.
        t.setMontant(MigrationJdbcUtils.getDouble(rs, labels, "montant"));
        // payement_type is parsed the same way, with ESPECE passed as the fallback.
        // transaction_type below stays a plain string with no enum conversion.
        t.setPayementType(MigrationEnums.parse(PayementType.class, MigrationJdbcUtils.getString(rs, labels, "payement_type"), PayementType.ESPECE));
        t.setTransactionType(MigrationJdbcUtils.getString(rs, labels, "transaction_type"));
        t.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        t.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        t.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        t.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return t;
    }
}
