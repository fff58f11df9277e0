/*
 * Builds a PaymentHistory from the current row of a JDBC ResultSet, covering a subscription
 * payment's amounts, enum statuses, customer contact details, notification flags and timestamps.
 * Scalar columns are read through MigrationJdbcUtils with a shared rs and labels pair. The three
 * enum columns pass through MigrationEnums.parse, each with its own third argument. Like the
 * sibling mappers, the class is a stateless static helper with one map method and no ordering
 * needs beyond the caller positioning the cursor.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.migration.util.MigrationEnums;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class PaymentHistorySourceMapper {
    /**
     * Private constructor; the class exposes only the static map method.
     */
    private PaymentHistorySourceMapper() {
    }

    /**
     * Creates one new PaymentHistory for the row the cursor is on and sets each field once, in
     * declaration order. A failing column read throws SQLException out of map, and no object is
     * returned in that case.
     */
    public static PaymentHistory map(ResultSet rs, Set<String> labels) throws SQLException {
        PaymentHistory target = new PaymentHistory();
        target.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        target.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        target.setAbonnementId(MigrationJdbcUtils.getString(rs, labels, "abonnement_id"));
        // registration_payload is stored as the plain string read from the column; this method
        // does not parse it.
        target.setRegistrationPayload(MigrationJdbcUtils.getString(rs, labels, "registration_payload"));
        target.setTransactionReference(MigrationJdbcUtils.getString(rs, labels, "transaction_reference"));
        target.setAmount(MigrationJdbcUtils.getDouble(rs, labels, "amount"));
        target.setCurrency(MigrationJdbcUtils.getString(rs, labels, "currency"));
        target.setCountryCode(MigrationJdbcUtils.getString(rs, labels, "country_code"));
        target.setCallingCode(MigrationJdbcUtils.getString(rs, labels, "calling_code"));
        // payment_method and subscription_mode pass null as parse's third argument. payment_status
        // passes PaymentStatus.PENDING there, so it is the only one of the three enum fields given
        // a non-null constant.
        target.setPaymentMethod(MigrationEnums.parse(PaymentMethod.class, MigrationJdbcUtils.getString(rs, labels, "payment_method"), null));
        target.setPaymentStatus(MigrationEnums.parse(PaymentStatus.class, MigrationJdbcUtils.getString(rs, labels, "payment_status"), PaymentStatus.PENDING));
        target.setSubscriptionMode(MigrationEnums.parse(SubscriptionMode.class, MigrationJdbcUtils.getString(rs, labels, "subscription_mode"), null));
        target.setPaymentDate(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "payment_date"));
        target.setDurationMonths(MigrationJdbcUtils.getInteger(rs, labels, "duration_months"));
        target.setNumberOfStructures(MigrationJdbcUtils.getInteger(rs, labels, "number_of_structures"));
        target.setDescription(MigrationJdbcUtils.getString(rs, labels, "description"));
        target.setPaiementUrl(MigrationJdbcUtils.getString(rs, labels, "paiement_url"));
        target.setFailureReason(MigrationJdbcUtils.getString(rs, labels, "failure_reason"));
        target.setCustomerEmail(MigrationJdbcUtils.getString(rs, labels, "customer_email"));
        target.setCustomerPhone(MigrationJdbcUtils.getString(rs, labels, "customer_phone"));
        target.setAppName(MigrationJdbcUtils.getString(rs, labels, "app_name"));
        target.setLicenceKey(MigrationJdbcUtils.getString(rs, labels, "licence_key"));
        // The three delivery flags, for email, WhatsApp and notification, are read with
        // getBoolean.
        target.setEmailSent(MigrationJdbcUtils.getBoolean(rs, labels, "email_sent"));
        target.setWhatsappSent(MigrationJdbcUtils.getBoolean(rs, labels, "whatsapp_sent"));
        target.setNotificationSent(MigrationJdbcUtils.getBoolean(rs, labels, "notification_sent"));
        target.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        target.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        target.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        target.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        target.setPromoCode(MigrationJdbcUtils.getString(rs, labels, "promo_code"));
        // The promotion-related columns (promo_code, discount_amount, restourne_amount) sit after
        // the timestamps, but they are still plain reads with no arithmetic against amount.
        target.setDiscountAmount(MigrationJdbcUtils.getDouble(rs, labels, "discount_amount"));
        target.setRestourneAmount(MigrationJdbcUtils.getDouble(rs, labels, "restourne_amount"));
        return target;
    }
}
