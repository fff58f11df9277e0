/*
 * Maps the current row of a source ResultSet onto a new Tache, reading each column through
 * MigrationJdbcUtils with the caller's label set. Besides plain strings and timestamps, it reads
 * two columns as string lists and several notification flags as booleans. It applies no defaults,
 * so whatever the getters return is stored as is. The caller must put rs on a row before calling,
 * because the method does not advance it.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.Tache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class TacheSourceMapper {

    private TacheSourceMapper() {}

    public static Tache map(ResultSet rs, Set<String> labels) throws SQLException {
        Tache t = new Tache();
        t.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        t.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        t.setDevisId(MigrationJdbcUtils.getString(rs, labels, "devis_id"));
        t.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        t.setClientId(MigrationJdbcUtils.getString(rs, labels, "client_id"));
        t.setCreateAccountId(MigrationJdbcUtils.getString(rs, labels, "create_account_id"));
        t.setEmployeAccountId(MigrationJdbcUtils.getString(rs, labels, "employe_account_id"));
        t.setInterventionId(MigrationJdbcUtils.getString(rs, labels, "intervention_id"));
        t.setInterventionAvisClient(MigrationJdbcUtils.getString(rs, labels, "intervention_avis_client"));
        t.setInterventionSignatureClientPath(MigrationJdbcUtils.getString(rs, labels, "intervention_signature_client_path"));
        t.setLabel(MigrationJdbcUtils.getString(rs, labels, "label"));
        t.setReference(MigrationJdbcUtils.getString(rs, labels, "reference"));
        t.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        t.setIsAllDay(MigrationJdbcUtils.getBoolean(rs, labels, "is_all_day"));
        // note_client and urls_images_produit_fini are the only columns read with getStringList,
        // turning one column value into a list on the Tache.
        t.setNoteClient(MigrationJdbcUtils.getStringList(rs, labels, "note_client"));
        t.setTacheStatus(MigrationJdbcUtils.getString(rs, labels, "tache_status"));
        t.setUrlsImagesProduitFini(MigrationJdbcUtils.getStringList(rs, labels, "urls_images_produit_fini"));
        t.setClientAge(MigrationJdbcUtils.getString(rs, labels, "client_age"));
        t.setClientSexe(MigrationJdbcUtils.getString(rs, labels, "client_sexe"));
        // start_at and end_at are copied independently, and their ordering is not checked here.
        t.setStartAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "start_at"));
        t.setEndAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "end_at"));
        t.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        t.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        t.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        t.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        t.setDateRealisation(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "date_realisation"));
        // The five notification and reminder flags are copied without a null fallback, unlike the
        // display flags of the Structure mapper. How they handle null therefore depends on
        // MigrationJdbcUtils.getBoolean and the Tache setters.
        t.setConfirmNotificationSend(MigrationJdbcUtils.getBoolean(rs, labels, "confirm_notification_send"));
        t.setDesertNotificationSend(MigrationJdbcUtils.getBoolean(rs, labels, "desert_notification_send"));
        t.setFinishedNotificationSend(MigrationJdbcUtils.getBoolean(rs, labels, "finished_notification_send"));
        t.setCostumerReminderSend(MigrationJdbcUtils.getBoolean(rs, labels, "costumer_reminder_send"));
        t.setUserReminderSend(MigrationJdbcUtils.getBoolean(rs, labels, "user_reminder_send"));
        t.setDesertReason(MigrationJdbcUtils.getString(rs, labels, "desert_reason"));
        return t;
    }
}
