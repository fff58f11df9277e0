/*
 * Turns the current row of a source client result set into a new Client entity. Each stored column
 * is read by its snake_case name through the static MigrationJdbcUtils getters, which all receive
 * the label set supplied by the caller. Boolean flags are collapsed to plain true or false. Enum
 * columns go through MigrationEnums.parse with a fallback chosen per column, so the returned
 * entity needs no further clean-up before it is handed on.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.ClientSexe;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getBoolean;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getDouble;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getInteger;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getOffsetDateTime;
import static com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils.getString;

/**
 * Clients source → cible. Only the stored columns are read; the prospect qualification relation is
 * left unset (its id is copied).
 */
public final class ClientSourceMapper {

    /**
     * Private constructor, since the class is only used through its static map method.
     */
    private ClientSourceMapper() {
    }

    /**
     * Reads only the row the caller has positioned rs on and returns a freshly built Client on
     * every call, never null; labels is forwarded unchanged, together with the column name, to
     * each getter.
     */
    public static Client map(ResultSet rs, Set<String> labels) throws SQLException {
        Client c = new Client();
        c.setId(getString(rs, labels, "id"));
        c.setApiObjetId(getString(rs, labels, "api_objet_id"));
        c.setStructureId(getString(rs, labels, "structure_id"));
        c.setPays(getString(rs, labels, "pays"));
        c.setVille(getString(rs, labels, "ville"));
        c.setAdresse(getString(rs, labels, "adresse"));
        c.setLongitude(getDouble(rs, labels, "longitude"));
        c.setLatitude(getDouble(rs, labels, "latitude"));
        // Purchase and product counts are read with getDouble, the same getter used for the
        // invoiced and unpaid amounts that follow.
        c.setNbrAchat(getDouble(rs, labels, "nbr_achat"));
        c.setNbrProduit(getDouble(rs, labels, "nbr_produit"));
        c.setAmountFacture(getDouble(rs, labels, "amount_facture"));
        c.setNonPaye(getDouble(rs, labels, "non_paye"));
        c.setNomComplet(getString(rs, labels, "nom_complet"));
        c.setEmail(getString(rs, labels, "email"));
        c.setTelephone(getString(rs, labels, "telephone"));
        c.setProfileImage(getString(rs, labels, "profile_image"));
        c.setWhatsappProfileName(getString(rs, labels, "whatsapp_profile_name"));
        // Non-null columns: a missing or NULL flag becomes false, also when an existing row is updated.
        c.setWhatsappOptOut(Boolean.TRUE.equals(getBoolean(rs, labels, "whatsapp_opt_out")));
        // Unknown or absent enum names stay null, except the status which defaults to CLIENT as on insert.
        c.setClientType(MigrationEnums.parse(ClientType.class, getString(rs, labels, "client_type"), null));
        c.setGenre(MigrationEnums.parse(ClientSexe.class, getString(rs, labels, "genre"), null));
        c.setClientStatus(MigrationEnums.parse(ClientStatus.class,
                getString(rs, labels, "client_status"), ClientStatus.CLIENT));
        // Only the qualification id string is copied; no related object is looked up or attached
        // by this mapper.
        c.setProspectQualificationId(getString(rs, labels, "prospect_qualification_id"));
        c.setCompanyId(getString(rs, labels, "company_id"));
        c.setDateNaissance(getOffsetDateTime(rs, labels, "date_naissance"));
        c.setLastFollowUpAt(getOffsetDateTime(rs, labels, "last_follow_up_at"));
        c.setLastFollowUpType(MigrationEnums.parse(ClientFollowUpType.class,
                getString(rs, labels, "last_follow_up_type"), null));
        // Same collapse as for whatsapp_opt_out: Boolean.TRUE.equals turns both null and false
        // into false, so a NULL is_lost is migrated as false and the field is never null.
        c.setIsLost(Boolean.TRUE.equals(getBoolean(rs, labels, "is_lost")));
        c.setLostAt(getOffsetDateTime(rs, labels, "lost_at"));
        c.setLostReason(getString(rs, labels, "lost_reason"));
        // satisfaction_level is set exactly as read, with no range check, so any stored integer
        // passes through.
        c.setSatisfactionLevel(getInteger(rs, labels, "satisfaction_level"));
        c.setClientPainPoint(getString(rs, labels, "client_pain_point"));
        c.setAiSummary(getString(rs, labels, "ai_summary"));
        c.setAiLastAnalyzedAt(getOffsetDateTime(rs, labels, "ai_last_analyzed_at"));
        // The version and the three timestamps are copied from the source row as they are, not
        // regenerated, so a client created at a given date keeps that date after migration.
        c.setSuiteDataVersion(getInteger(rs, labels, "suite_data_version"));
        c.setCreateAt(getOffsetDateTime(rs, labels, "create_at"));
        c.setUpdateAt(getOffsetDateTime(rs, labels, "update_at"));
        // A source row that has delete_at set keeps that value on the mapped client.
        c.setDeleteAt(getOffsetDateTime(rs, labels, "delete_at"));
        return c;
    }
}
