/*
 * Builds a RegistrationPromoCode from the current row of a JDBC ResultSet: the code, promoter
 * contact fields, reward amounts with their percent-mode flags, month condition, expiry and
 * timestamps. Columns are read through MigrationJdbcUtils with the shared rs and labels. The promo
 * type goes through MigrationEnums.parse. The class is a stateless static helper.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.enums.CodePromoType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class RegistrationPromoCodeSourceMapper {
    /**
     * Private constructor; only map is exposed.
     */
    private RegistrationPromoCodeSourceMapper() {
    }

    /**
     * Returns a fresh RegistrationPromoCode per row. A SQLException from any column stops the
     * mapping, and no object is returned.
     */
    public static RegistrationPromoCode map(ResultSet rs, Set<String> labels) throws SQLException {
        RegistrationPromoCode target = new RegistrationPromoCode();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setRecursif(MigrationJdbcUtils.getBoolean(rs, labels, "recursif"));
        target.setCodePromo(MigrationJdbcUtils.getString(rs, labels, "code_promo"));
        target.setNumeroDuPromoteur(MigrationJdbcUtils.getString(rs, labels, "numero_du_promoteur"));
        target.setNomDuPromoteur(MigrationJdbcUtils.getString(rs, labels, "nom_du_promoteur"));
        target.setEmailPromoteur(MigrationJdbcUtils.getString(rs, labels, "email_promoteur"));
        target.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        // code_promo_type is parsed with CodePromoType.REDUCTION as the third argument to
        // MigrationEnums.parse.
        target.setCodePromoType(MigrationEnums.parse(CodePromoType.class, MigrationJdbcUtils.getString(rs, labels, "code_promo_type"), CodePromoType.REDUCTION));
        target.setMontantAcquit(MigrationJdbcUtils.getDouble(rs, labels, "montant_acquit"));
        // The month condition is two separate columns: a boolean switch and an integer duration.
        // Both are copied as read, and the flag does not clear the duration.
        target.setMonthConditionEnable(MigrationJdbcUtils.getBoolean(rs, labels, "month_condition_enable"));
        target.setMonthConditionDuration(MigrationJdbcUtils.getInteger(rs, labels, "month_condition_duration"));
        target.setMontantTotal(MigrationJdbcUtils.getDouble(rs, labels, "montant_total"));
        target.setRestourne(MigrationJdbcUtils.getDouble(rs, labels, "restourne"));
        // Each amount and its percent-mode flag come from separate columns (restourne with
        // restourne_percent_mode, remise with remise_percent_mode). The flag is only stored, and
        // the amount is not converted here.
        target.setRestournePercentMode(MigrationJdbcUtils.getBoolean(rs, labels, "restourne_percent_mode"));
        target.setRemise(MigrationJdbcUtils.getDouble(rs, labels, "remise"));
        target.setRemisePercentMode(MigrationJdbcUtils.getBoolean(rs, labels, "remise_percent_mode"));
        target.setExpireAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "expire_at"));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return target;
    }
}
