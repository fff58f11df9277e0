/*
 * Builds an Abonnement from one source row, column by column, through MigrationJdbcUtils, so
 * missing columns leave fields null, empty lists or zero. Counters and free-mode limits use the
 * OrZero getters and are never null, while ids, total and timestamps may be null. Subscription
 * mode and currency get defaults when they are absent or empty.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Abonnements source → cible.
 */
public final class AbonnementSourceMapper {

    private AbonnementSourceMapper() {}

    /**
     * The signature matches MigrationJdbcQuery.RowMapperWithLabels, so AbonnementSourceMapper::map
     * can serve as the mapper for fetchAll.
     */
    public static Abonnement map(ResultSet rs, Set<String> labels) throws SQLException {
        Abonnement a = new Abonnement();
        a.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        a.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        a.setApiBaseRefObjectId(MigrationJdbcUtils.getString(rs, labels, "api_base_ref_object_id"));
        a.setSubscriptionMode(parseSubscriptionMode(MigrationJdbcUtils.getString(rs, labels, "subscription_mode")));
        a.setLicenceKey(MigrationJdbcUtils.getString(rs, labels, "licence_key"));
        a.setPlugInsKeys(MigrationJdbcUtils.getStringList(rs, labels, "plug_ins_keys"));
        a.setStructureIds(MigrationJdbcUtils.getStringList(rs, labels, "structure_ids"));
        // total uses getDouble, not getDoubleOrZero, so a NULL total stays null, unlike the
        // monthly amounts below.
        a.setTotal(MigrationJdbcUtils.getDouble(rs, labels, "total"));
        a.setExpireAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "expire_at"));
        a.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        a.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        // getOffsetDateTime also tries deleted_at when delete_at is missing or NULL.
        a.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        a.setFreeModeMaxUser(MigrationJdbcUtils.getIntOrZero(rs, labels, "free_mode_max_user"));
        a.setFreeModeMaxFacture(MigrationJdbcUtils.getIntOrZero(rs, labels, "free_mode_max_facture"));
        a.setMaxStructure(MigrationJdbcUtils.getIntOrZero(rs, labels, "max_structure"));
        a.setFreeModeMaxFactureAmountPeerMonth(
                MigrationJdbcUtils.getDoubleOrZero(rs, labels, "free_mode_max_facture_amount_peer_month"));
        a.setFreeModeMaxInventairePeerMonth(
                MigrationJdbcUtils.getIntOrZero(rs, labels, "free_mode_max_inventaire_peer_month"));
        a.setFreeModeMaxRapportPeerMonth(
                MigrationJdbcUtils.getIntOrZero(rs, labels, "free_mode_max_rapport_peer_month"));
        a.setFactureAmountThisMonth(
                MigrationJdbcUtils.getDoubleOrZero(rs, labels, "facture_amount_this_month"));
        a.setNbrInventaireThisMonth(
                MigrationJdbcUtils.getIntOrZero(rs, labels, "nbr_inventaire_this_month"));
        a.setNbrRapportThisMonth(MigrationJdbcUtils.getIntOrZero(rs, labels, "nbr_rapport_this_month"));
        a.setNbrUser(MigrationJdbcUtils.getIntOrZero(rs, labels, "nbr_user"));
        a.setNbrShop(MigrationJdbcUtils.getIntOrZero(rs, labels, "nbr_shop"));
        a.setNbrFacture(MigrationJdbcUtils.getIntOrZero(rs, labels, "nbr_facture"));
        String cur = MigrationJdbcUtils.getString(rs, labels, "currency");
        // Null or empty text becomes "XAF"; a value of only spaces is kept as is, because isEmpty
        // is used here and not isBlank.
        a.setCurrency(cur != null && !cur.isEmpty() ? cur : "XAF");
        return a;
    }

    private static SubscriptionMode parseSubscriptionMode(String raw) {
        // A missing column, NULL or blank text gives FREE.
        if (raw == null || raw.isBlank()) {
            return SubscriptionMode.FREE;
        }
        try {
            // valueOf matches constant names exactly after trimming, so " FREE " parses to FREE.
            // Any name that matches no constant, including lowercase "free", throws, and that is
            // caught and mapped to FREE.
            return SubscriptionMode.valueOf(raw.trim());
        } catch (IllegalArgumentException e) {
            return SubscriptionMode.FREE;
        }
    }
}
