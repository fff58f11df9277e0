package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;

/** KPIs d'usage / quotas pour la fiche abonnement admin. */
public record AdminAbonnementUsageStats(
        String abonnementId,
        SubscriptionMode subscriptionMode,
        OffsetDateTime expireAt,
        boolean expired,
        int usersUsed,
        int usersMax,
        int facturesUsed,
        int facturesMax,
        double factureAmountUsed,
        double factureAmountMax,
        String currency,
        int shopsUsed,
        int shopsMax,
        int inventairesUsed,
        int inventairesMax,
        int rapportsUsed,
        int rapportsMax) {
}
