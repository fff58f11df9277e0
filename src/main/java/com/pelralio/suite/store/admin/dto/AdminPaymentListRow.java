package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;

/**
 * Ligne de la liste des paiements.
 */
public record AdminPaymentListRow(
        String id,
        OffsetDateTime paymentAt,
        String transactionReference,
        double amount,
        double discountAmount,
        double restourneAmount,
        String promoCode,
        PaymentMethod paymentMethod,
        PaymentStatus paymentStatus,
        String countryCode,
        String ville,
        SubscriptionMode subscriptionMode,
        String customerEmail,
        String customerPhone,
        String licenceKey,
        String abonnementId,
        String structureId,
        String paiementUrl) {
}
